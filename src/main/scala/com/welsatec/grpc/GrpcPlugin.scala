/*
 * Registers the "grpc" settings extension on the project, then creates the plugin's tasks from
 * their classes and names each one with taskName.
 */
package com.welsatec.grpc

import com.welsatec.grpc
import com.welsatec.grpc.task._
import org.gradle.api.{Plugin, Project}

class GrpcPlugin extends Plugin[Project] {

  override def apply(project: Project): Unit = {
    project.getExtensions.add("grpc", GrpcPluginExtension(project))

    // This runs after the build script is evaluated, so protocVersion holds the value the script
    // set when it is passed to the download task's constructor.
    project.afterEvaluate((_: Project) => {
      implicit val extension: GrpcPluginExtension = grpc.getExtension(project, "grpc")

      Seq(
        classOf[GrpcDownloadTask] -> Seq(extension.protocVersion),
        classOf[GrpcGenerateTask] -> Seq(),
        classOf[GrpcCleanTask] -> Seq(),
        classOf[GrpcCoverageTask] -> Seq(),
        classOf[GrpcSwagTask] -> Seq()
      ).foreach {
        case (cls, args) =>
          project.getTasks.create(grpc.taskName(cls), cls, args: _*)
      }
    })
  }
}
