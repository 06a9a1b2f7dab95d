package com.welsatec.grpc

import java.io.File

import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.{Project, Task}
import org.gradle.testfixtures.ProjectBuilder

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * Does Gradle's part, which Gradle's distribution would do: loads a project's build.gradle
 * through ProjectBuilder, runs its afterEvaluate actions and runs tasks in dependency order.
 * The tests share it, and its main starts a project from the command line:
 * GradleHost PROJECT_DIR TASK...
 */
object GradleHost {

  def load(projectDir: File): Project = {
    val project = ProjectBuilder.builder().withProjectDir(projectDir).build()
    project.apply(Map[String, AnyRef]("from" -> new File(projectDir, "build.gradle")).asJava)
    // project.evaluate() needs a Gradle installation; the broadcaster runs the same actions.
    project.asInstanceOf[ProjectInternal].getProjectEvaluationBroadcaster.afterEvaluate(project, project.getState)
    project
  }

  /** A new project in a temporary directory, loaded from the given build script. */
  def load(buildScript: String): Project = {
    val projectDir = java.nio.file.Files.createTempDirectory("grpc-project").toFile
    java.nio.file.Files.write(new File(projectDir, "build.gradle").toPath, buildScript.getBytes)
    load(projectDir)
  }

  /** Writes an executable shell script, such as a test's own protoc or Go tool. */
  def script(file: File, body: String): File = {
    file.getParentFile.mkdirs()
    java.nio.file.Files.write(file.toPath, s"#!/bin/sh\n$body\n".getBytes)
    file.setExecutable(true)
    file
  }

  /** The lines of a file that a test's own script records, or none if it never ran. */
  def lines(file: File): Seq[String] =
    if (file.exists) java.nio.file.Files.readAllLines(file.toPath).asScala else Seq()

  /** Runs each named task after the tasks it depends on and before its finalizers, each once. */
  def run(project: Project, taskNames: String*): Unit = {
    val done = mutable.Set[Task]()

    def execute(task: Task): Unit = if (done.add(task)) {
      task.getTaskDependencies.getDependencies(task).asScala.foreach(execute)
      println(s"> Task :${task.getName}")
      try task.getActions.asScala.foreach(_.execute(task))
      catch {
        case e: Exception => throw new RuntimeException(s"Execution failed for task ':${task.getName}'.\n> ${e.getMessage}", e)
      }
      task.getFinalizedBy.getDependencies(task).asScala.foreach(execute)
    }

    taskNames.foreach(name => execute(project.getTasks.getByName(name)))
  }

  def main(args: Array[String]): Unit = {
    try {
      run(load(new File(args.head).getCanonicalFile), args.tail.flatMap(_.split("\\s+")).filter(_.nonEmpty): _*)
      println("BUILD SUCCESSFUL")
      // Gradle's services leave threads running that would keep the JVM alive.
      sys.exit(0)
    } catch {
      case e: RuntimeException =>
        System.err.println(s"FAILURE: ${e.getMessage}\nBUILD FAILED")
        sys.exit(1)
    }
  }
}
