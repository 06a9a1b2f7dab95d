/*
 * Holds the plugin's settings. Fixed paths under build/.grpc cover protoc, temp files and coverage
 * reports, while mutable vars for Go, protoc and proto locations may be reassigned from the build
 * script.
 */
package com.welsatec.grpc

import java.io.File

import org.gradle.api.Project

class GrpcPluginExtension(implicit project: Project) {
  val workingDir: File = new File(project.getBuildDir, ".grpc")
  val tempDir: File = new File(workingDir, "temp")
  val protocDir: File = new File(workingDir, "protoc")

  val coverageReport: File = new File(workingDir, "coverage.out")
  val coverageJsonReport: File = new File(workingDir, "coverage.json")
  val coverageXmlReport: File = new File(workingDir, "coverage.xml")

  var goEnabled: Boolean = true
  var goPath: File = new File(workingDir, "go")
  var goExtraPackages: Seq[String] = Seq.empty
  /**
   * This starts as null and nothing here assigns it, so it stays null unless the build script sets
   * it.
   */
  var goCoverageProfilesDir: File = _

  var protocVersion: String = "3.5.1"
  var protoReleaseUrl: String = "https://github.com/google/protobuf/releases/download"
  var protoDir: File = new File(project.getProjectDir, "proto")
  var generatedDir: File = new File(workingDir, "generated")
}

object GrpcPluginExtension {
  def apply(implicit project: Project) = new GrpcPluginExtension
}
