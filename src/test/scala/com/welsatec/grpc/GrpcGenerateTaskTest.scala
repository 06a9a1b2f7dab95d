/*
 * Checks how grpcGenerate groups proto files into protoc runs. It uses a protoc script that
 * appends each run's arguments to a runs file. Protos are written under the extension's proto
 * directory, and each recorded run is compared as a set of arguments, so their order does not
 * matter.
 */
package com.welsatec.grpc

import java.io.File
import java.nio.file.Files

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class GrpcGenerateTaskTest {
  val project = GradleHost.load("apply plugin: 'com.welsatec.grpc'")
  val extension = project.getExtensions.getByType(classOf[GrpcPluginExtension])
  val runs = new File(project.getProjectDir, "runs")
  // The test's own protoc, which also makes grpcDownload skip, records each run's arguments.
  val protoc = GradleHost.script(new File(extension.protocDir, "bin/protoc"), s"""echo "$$*" >> $runs""")

  def proto(path: String, text: String): String = {
    val file = new File(extension.protoDir, path)
    file.getParentFile.mkdirs()
    Files.write(file.toPath, text.getBytes)
    file.getPath
  }

  /**
   * Because runs are collected into a set, two identical runs collapse into one element.
   */
  def recordedRuns: Set[Set[String]] = GradleHost.lines(runs).map(_.split(" ").toSet).toSet

  @Test
  def runsProtocOncePerPackage(): Unit = {
    val one = proto("alpha/one.proto", "syntax = \"proto3\";\n\npackage alpha;\n")
    // A file with two package lines is grouped under its first package, alpha, as the expected
    // runs show. none.proto has no package and notes.txt is not a .proto file, so neither is
    // passed to protoc.
    val two = proto("alpha/two.proto", "package alpha;\npackage beta;\n")
    val three = proto("beta/three.proto", "package beta;\n")
    proto("beta/none.proto", "syntax = \"proto3\";\n")
    proto("beta/notes.txt", "package beta;\n")
    GradleHost.run(project, "grpcGenerate")

    val generated = extension.generatedDir
    val arguments = Set(
      s"-I${extension.protoDir}",
      s"-I${extension.goPath}/src",
      s"-I${extension.goPath}/src/github.com/grpc-ecosystem/grpc-gateway/third_party/googleapis",
      s"--go_out=plugins=grpc:$generated",
      s"--grpc-gateway_out=logtostderr=true:$generated",
      s"--swagger_out=logtostderr=true:$generated")
    assertEquals(Set(arguments + one + two, arguments + three), recordedRuns)
  }

  @Test
  def runsNothingWithoutPackagesOrWithGoOff(): Unit = {
    proto("none.proto", "syntax = \"proto3\";\n")
    GradleHost.run(project, "grpcGenerate")
    assertEquals(Set(), recordedRuns)

    proto("alpha.proto", "package alpha;\n")
    // With Go turned off, even a proto that has a package runs no protoc.
    extension.goEnabled = false
    GradleHost.run(project, "grpcGenerate")
    assertEquals(Set(), recordedRuns)
  }

  @Test
  def aFailingProtocFailsTheTask(): Unit = {
    proto("alpha.proto", "package alpha;\n")
    // Overwrites the same protoc file with a script that fails.
    GradleHost.script(protoc, "exit 1")
    val failure = assertThrows(classOf[RuntimeException], () => GradleHost.run(project, "grpcGenerate"))
    assertTrue(failure.getMessage.contains("finished with non-zero exit value 1"), failure.getMessage)
  }
}
