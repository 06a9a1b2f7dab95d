/*
 * Tests grpcDownload against an HTTP server on a free localhost port. The server logs each request
 * path and answers through the replaceable answer function, which by default sends a small zip
 * holding bin/protoc. The build script points protoReleaseUrl at this server. The tests check the
 * requested URL, the unpacked protoc, the Go fetches that follow it, the skip when protoc already
 * exists, and the error text for bad answers.
 */
package com.welsatec.grpc

import java.io.{ByteArrayOutputStream, File}
import java.net.InetSocketAddress
import java.util.zip.{ZipEntry, ZipOutputStream}

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import org.gradle.api.Project
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}

import scala.collection.mutable.ListBuffer

class GrpcDownloadTaskTest {
  val requests = ListBuffer[String]()
  /**
   * Read anew on each request, so aBadAnswerFailsTheDownload can swap it between cases.
   */
  var answer: HttpExchange => Unit = reply(200, "filename=protoc.zip")
  val server: HttpServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0)
  server.createContext("/", (exchange: HttpExchange) => {
    requests += exchange.getRequestURI.getPath
    answer(exchange)
    exchange.close()
  })
  server.start()

  /**
   * JUnit builds a new instance, and so a new server, for each test, so each server must be
   * stopped here.
   */
  @AfterEach
  def stop(): Unit = server.stop(0)

  def reply(status: Int, disposition: String)(exchange: HttpExchange): Unit = {
    val zip = new ByteArrayOutputStream
    val out = new ZipOutputStream(zip)
    out.putNextEntry(new ZipEntry("bin/protoc"))
    out.write("#!/bin/sh\n".getBytes)
    out.close()
    // A null disposition sends no Content-Disposition header at all.
    if (disposition != null) exchange.getResponseHeaders.add("Content-Disposition", s"attachment; $disposition")
    exchange.sendResponseHeaders(status, zip.size)
    exchange.getResponseBody.write(zip.toByteArray)
  }

  def project(goEnabled: Boolean): Project = GradleHost.load(
    s"""apply plugin: 'com.welsatec.grpc'
       |grpc {
       |  protoReleaseUrl = 'http://localhost:${server.getAddress.getPort}/releases'
       |  protocVersion = '3.6.0'
       |  goEnabled = $goEnabled
       |}""".stripMargin)

  def goCalls(project: Project): Seq[String] = GradleHost.lines(new File(project.getBuildDir, ".grpc/go/calls"))

  @Test
  def downloadsProtocThenGetsTheGoTools(): Unit = {
    val project = this.project(goEnabled = true)
    project.getExtensions.getByType(classOf[GrpcPluginExtension]).goExtraPackages = Seq("example.com/extra")
    GradleHost.run(project, "grpcDownload")

    val arch = if (System.getProperty("os.arch") == "amd64") "x86_64" else System.getProperty("os.arch")
    // On amd64 the expected path is /releases/v3.6.0/protoc-3.6.0-linux-x86_64.zip; other
    // architectures keep their os.arch name.
    assertEquals(Seq(s"/releases/v3.6.0/protoc-3.6.0-linux-$arch.zip"), requests)
    assertTrue(new File(project.getBuildDir, ".grpc/protoc/bin/protoc").canExecute)

    val goPath = new File(project.getBuildDir, ".grpc/go")
    val calls = goCalls(project)
    // There are nine fetches, each logged as the Go path followed by get -u, and the extra package
    // comes last.
    assertEquals(9, calls.size)
    calls.foreach(call => assertTrue(call.startsWith(s"$goPath get -u "), call))
    assertEquals("example.com/extra", calls.last.split(" ").last)
    assertTrue(calls.exists(_.endsWith(" github.com/swaggo/swag/cmd/swag")))
  }

  @Test
  def anExistingProtocSkipsTheDownloadAndTheGoTools(): Unit = {
    val project = this.project(goEnabled = true)
    GradleHost.script(new File(project.getBuildDir, ".grpc/protoc/bin/protoc"), "")
    GradleHost.run(project, "grpcDownload")

    assertEquals(Seq(), requests)
    assertEquals(Seq(), goCalls(project))
  }

  @Test
  def aBadAnswerFailsTheDownload(): Unit = {
    val project = this.project(goEnabled = false)
    // Every case runs on the same project; the ../x.zip name must be refused as invalid rather
    // than written.
    Seq(
      reply(404, "filename=protoc.zip") _ -> "due to HTTP error (404)",
      reply(200, null) _ -> "no filename= found in Content-Disposition",
      reply(200, "filename=../x.zip") _ -> "invalid filename in Content-Disposition (../x.zip)"
    ).foreach { case (badAnswer, message) =>
      answer = badAnswer
      val failure = assertThrows(classOf[RuntimeException], () => GradleHost.run(project, "grpcDownload"))
      assertTrue(failure.getMessage.contains(message), failure.getMessage)
    }
    // After all three failures, no protoc may be left behind.
    assertFalse(new File(project.getBuildDir, ".grpc/protoc/bin/protoc").exists)
  }
}
