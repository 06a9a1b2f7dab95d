/*
 * Checks what applying the plugin sets up: five tasks in the grpc group, with grpcGenerate,
 * grpcCoverage and grpcSwag each depending only on grpcDownload. It also checks that grpcClean
 * finalizes the base plugin's clean and removes the whole .grpc directory.
 */
package com.welsatec.grpc

import java.io.File

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class GrpcPluginTest {

  @Test
  def registersTheFiveTasksAfterEvaluation(): Unit = {
    val project = GradleHost.load("apply plugin: 'com.welsatec.grpc'")
    // getByName throws if any of the five tasks is missing.
    val tasks = Seq("grpcDownload", "grpcGenerate", "grpcClean", "grpcCoverage", "grpcSwag").map(project.getTasks.getByName)

    tasks.foreach(task => assertEquals("grpc", task.getGroup))
    tasks.filter(task => Seq("grpcGenerate", "grpcCoverage", "grpcSwag").contains(task.getName)).foreach { task =>
      assertEquals(Set("grpcDownload"), task.getTaskDependencies.getDependencies(task).asScala.map(_.getName))
    }
  }

  @Test
  def cleanDeletesTheWorkingDirectoryAfterTheStandardClean(): Unit = {
    val project = GradleHost.load("apply plugin: 'base'\napply plugin: 'com.welsatec.grpc'")
    val clean = project.getTasks.getByName("clean")
    assertEquals(Set("grpcClean"), clean.getFinalizedBy.getDependencies(clean).asScala.map(_.getName))

    val workingDir = new File(project.getBuildDir, ".grpc/temp")
    assertTrue(workingDir.mkdirs())
    GradleHost.run(project, "grpcClean")
    // The parent .grpc directory must be gone, not just temp.
    assertFalse(workingDir.getParentFile.exists)

    // Nothing to delete is no error.
    GradleHost.run(project, "grpcClean")
  }
}
