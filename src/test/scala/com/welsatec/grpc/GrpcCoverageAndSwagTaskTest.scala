/*
 * Checks grpcCoverage and grpcSwag by putting shell scripts named gocovmerge, gocov, gocov-xml and
 * swag under the extension's Go path, then reading back the single calls file they all append to.
 * A protoc script is written first so that grpcDownload, which both tasks depend on, does nothing.
 * JUnit makes a new instance for each test, so each test gets a new temporary project.
 */
package com.welsatec.grpc

import java.io.File

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import GradleHost.lines

class GrpcCoverageAndSwagTaskTest {
  val project = GradleHost.load("apply plugin: 'com.welsatec.grpc'")
  val extension = project.getExtensions.getByType(classOf[GrpcPluginExtension])
  val calls = new File(project.getProjectDir, "calls")
  // An existing protoc makes grpcDownload, which these tasks depend on, skip.
  GradleHost.script(new File(extension.protocDir, "bin/protoc"), "")
  // Each tool records its arguments, working directory, GOPATH and standard input, then answers.
  Seq("gocovmerge", "gocov", "gocov-xml", "swag").foreach { tool =>
    // A recorded line looks like gocov(convert REPORT) in DIR GOPATH=...; cat then appends any
    // piped input, so a tool fed through a pipe shows that input as extra lines.
    GradleHost.script(new File(extension.goPath, s"bin/$tool"),
      s"""{ echo "$$(basename $$0)($$*) in $$(pwd) GOPATH=$$GOPATH"; cat; } >> $calls; echo "$tool output"""")
  }

  @Test
  def coverageWithoutAProfilesDirectoryRunsNothing(): Unit = {
    GradleHost.run(project, "grpcCoverage")
    // A file rather than a directory is set as the profiles location, and like the unset case it
    // must start no tool.
    extension.goCoverageProfilesDir = new File(project.getProjectDir, "build.gradle")
    GradleHost.run(project, "grpcCoverage")

    assertEquals(Seq(), lines(calls))
  }

  @Test
  def coverageMergesConvertsAndWritesCobertura(): Unit = {
    val profiles = new File(project.getProjectDir, "profiles")
    profiles.mkdirs()
    new File(profiles, "unit.out").createNewFile()
    extension.goCoverageProfilesDir = profiles
    GradleHost.run(project, "grpcCoverage")

    // The tools are expected to see the environment's GOPATH, or the project directory's
    // grandparent when that is unset.
    val goPath = sys.env.getOrElse("GOPATH", project.getProjectDir.getParentFile.getParentFile)
    // gocovmerge gets unit.out and runs inside the profiles directory; gocov-xml gets no
    // arguments, and its recorded input line gocov output shows that gocov's output is piped into
    // it.
    assertEquals(Seq(
      s"gocovmerge(unit.out) in $profiles GOPATH=$goPath",
      s"gocov(convert ${extension.coverageReport}) in ${project.getProjectDir} GOPATH=$goPath",
      s"gocov-xml() in ${project.getProjectDir} GOPATH=$goPath",
      "gocov output"), lines(calls))
    assertEquals(Seq("gocovmerge output"), lines(extension.coverageReport))
    assertEquals(Seq("gocov output"), lines(extension.coverageJsonReport))
    assertEquals(Seq("gocov-xml output"), lines(extension.coverageXmlReport))
  }

  @Test
  def swagRunsInitInTheProjectDirectoryWithTheSystemPath(): Unit = {
    GradleHost.run(project, "grpcSwag")
    assertEquals(Seq(s"swag(init) in ${project.getProjectDir} GOPATH=${sys.env.getOrElse("GOPATH", "")}"), lines(calls))

    // Rewriting swag to exit 3 checks that a non-zero exit reaches the caller as the
    // RuntimeException from GradleHost.run.
    GradleHost.script(new File(extension.goPath, "bin/swag"), "exit 3")
    val failure = assertThrows(classOf[RuntimeException], () => GradleHost.run(project, "grpcSwag"))
    assertTrue(failure.getMessage.contains("finished with non-zero exit value 3"), failure.getMessage)
  }
}
