/*
 * Gradle task that runs after the download task and executes a "swag init" command line built by
 * commandPath from the "grpc" extension, using the Go environment variables.
 */
package com.welsatec.grpc.task

import com.welsatec.grpc._
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecSpec

import scala.collection.JavaConverters._

class GrpcSwagTask @Inject()() extends DefaultTask {
  setGroup("grpc")
  setDescription("Generate Swagger files by github.com/swaggo/gin-swagger")
  dependsOn(taskName(classOf[GrpcDownloadTask]))

  val extension = getExtension[GrpcPluginExtension](getProject, "grpc")

  @TaskAction
  def run(): Unit = {
    getLogger.lifecycle("Running command to generate Swagger files")

    val command = commandPath(extension, "swag init")
    // setEnvironment replaces the inherited environment, so swag sees only goEnvVars. A nonzero
    // exit fails the task.
    getProject.exec((spec: ExecSpec) => {
      // Runs of whitespace collapse, so each space-separated token becomes its own argument: "a  b
      // c" gives a, b and c.
      spec.setCommandLine(command.split("\\s+"): _*)
      spec.setEnvironment(goEnvVars(extension).asJava)
    }).rethrowFailure
  }
}
