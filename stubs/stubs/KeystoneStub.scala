package stubs

import java.net.{InetSocketAddress, URL}
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import com.typesafe.config.ConfigFactory
import spray.json._

import scala.io.Source

/**
 * Stand-in for the Keystone (OpenStack identity v3) sign-in service: a small HTTP server on
 * localhost with the users it was started with. POST .../auth/tokens logs in by password or
 * scopes a token to a project (refused for a user with no role); GET .../auth/tokens checks a
 * token, given the admin token. Tokens are random and kept in memory.
 *
 * Start: KeystoneStub user:password[:role,role...] ... (port, path and admin token come from
 * easy-rest.keystone in configuration/application.conf)
 */
class KeystoneStub(port: Int, adminToken: String, users: Map[String, (String, Seq[String])]) {

  /** token -> (user name, project it is scoped to, if any) */
  private val tokens = new ConcurrentHashMap[String, (String, Option[String])]()
  private val server = HttpServer.create(new InetSocketAddress("localhost", port), 0)

  server.createContext("/", new com.sun.net.httpserver.HttpHandler {
    def handle(ex: HttpExchange): Unit = try {
      val answer = if (!ex.getRequestURI.getPath.endsWith("/auth/tokens")) None
      else if (ex.getRequestMethod == "POST") login(Source.fromInputStream(ex.getRequestBody, "UTF-8").mkString.parseJson)
      else if (ex.getRequestHeaders.getFirst("X-Auth-Token") != adminToken) None
      else Option(ex.getRequestHeaders.getFirst("X-Subject-Token")).filter(tokens.containsKey)
      answer match {
        case Some(token) =>
          val (user, project) = tokens.get(token)
          ex.getResponseHeaders.add("X-Subject-Token", token)
          reply(ex, if (ex.getRequestMethod == "POST") 201 else 200, body(user, project).compactPrint)
        case None if ex.getRequestMethod == "POST" => reply(ex, 401, """{"error":{"code":401,"message":"The request you have made requires authentication."}}""")
        case None => reply(ex, 404, """{"error":{"code":404,"message":"Could not find token"}}""")
      }
    } catch {
      case e: Exception => reply(ex, 400, JsObject("error" -> JsObject("code" -> JsNumber(400), "message" -> JsString(e.toString))).compactPrint)
    }
  })

  private def reply(ex: HttpExchange, status: Int, text: String): Unit = {
    val bytes = text.getBytes("UTF-8")
    ex.getResponseHeaders.add("Content-Type", "application/json")
    ex.sendResponseHeaders(status, bytes.length)
    ex.getResponseBody.write(bytes)
    ex.close()
  }

  private def field(json: JsValue, path: String*): Option[JsValue] =
    path.foldLeft(Option(json))((v, name) => v.collect { case JsObject(fields) => fields.get(name) }.flatten)

  private def text(json: JsValue, path: String*) = field(json, path: _*).collect { case JsString(s) => s }

  /** Issues a new token for a right password, or for a known token scoped to a project where its
   *  user has a role */
  private def login(request: JsValue): Option[String] = {
    val project = text(request, "auth", "scope", "project", "name")
    val identity = field(request, "auth", "identity").get
    val user =
      if (field(identity, "password").isDefined)
        for (name <- text(identity, "password", "user", "name")
             if users.get(name).map(_._1) == text(identity, "password", "user", "password")) yield name
      else text(identity, "token", "id").flatMap(t => Option(tokens.get(t))).map(_._1)
    user.filter(name => project.isEmpty || users(name)._2.nonEmpty).map { name =>
      val token = UUID.randomUUID.toString.replace("-", "")
      tokens.put(token, (name, project))
      token
    }
  }

  private def body(user: String, project: Option[String]) = {
    val scoped = project.toSeq.flatMap(p => Seq(
      "project" -> JsObject("name" -> JsString(p)),
      "roles" -> JsArray(users(user)._2.map(role => JsObject("id" -> JsString(role), "name" -> JsString(role))): _*)))
    JsObject("token" -> JsObject(Map("methods" -> JsArray(JsString("password")),
      "user" -> JsObject("id" -> JsString(user), "name" -> JsString(user))) ++ scoped))
  }

  def start(): KeystoneStub = { server.start(); this }

  def stop(): Unit = server.stop(0)
}

object KeystoneStub {
  def main(args: Array[String]): Unit = {
    val conf = ConfigFactory.parseFile(new java.io.File("configuration/application.conf")).getConfig("easy-rest.keystone")
    val url = new URL(conf.getString("url"))
    val users = args.map(_.split(":")).map(u => u(0) -> (u(1), u.lift(2).toSeq.flatMap(_.split(",")))).toMap
    new KeystoneStub(url.getPort, conf.getString("adminToken_default"), users).start()
    println(s"Keystone stand-in on $url with users ${users.keys.mkString(", ")}")
  }
}
