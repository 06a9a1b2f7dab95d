/*
 * Gradle task that, when Go generation is enabled, finds the .proto files under protoDir and runs
 * protoc over them. It groups files by the first `package` declaration in each, then runs one
 * protoc process per package with Go, grpc-gateway and swagger outputs into generatedDir. The
 * protoc binary is expected at protocDir/bin/protoc, so the task depends on the download task.
 */
package com.welsatec.grpc.task

import better.files._
import com.welsatec.grpc._
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecSpec

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.collection.mutable.ListBuffer

class GrpcGenerateTask @Inject()() extends DefaultTask {
  setGroup("grpc")
  setDescription("Generate code from protobuf schemas")
  dependsOn(taskName(classOf[GrpcDownloadTask]))

  val extension = getExtension[GrpcPluginExtension](getProject, "grpc")
  val protocPath = new java.io.File(extension.protocDir, Seq("bin", "protoc").mkString(java.io.File.separator))
  /**
   * mkdirs runs when the task is constructed, so both directories exist even if run never
   * executes.
   */
  val protocDir = extension.protocDir.also(_.mkdirs())
  val generatedDir = extension.generatedDir.also(_.mkdirs())

  @TaskAction
  def run(): Unit = {
    if (extension.goEnabled) {
      val protoFiles = extension.protoDir.ensure.getCanonicalPath.toFile.collectChildren { f =>
        f.isRegularFile &&
          f.extension.getOrElse("") == ".proto"
      }

      // Groups proto files by the first package declaration found in each file
      val goPackageFilePaths = mutable.Map[String, ListBuffer[String]]()
      protoFiles.foreach { protoFile =>
        getLogger.lifecycle(protoFile.pathAsString)
        // The managed reader is closed after the block.
        protoFile.bufferedReader().foreach { reader =>
          try {
            // anyMatch stops at the first matching line, so only a file's first package
            // declaration counts and files without one are left out of every group.
            reader.lines()
              .anyMatch { line =>
                "package (\\S+);".r.findFirstMatchIn(line) match {
                  case Some(matchResult) =>
                    val packageName = matchResult.group(1)

                    if (goPackageFilePaths.contains(packageName)) {
                      goPackageFilePaths(packageName) += protoFile.pathAsString
                    }
                    else {
                      goPackageFilePaths.put(packageName, ListBuffer(protoFile.pathAsString))
                    }

                    true
                  case _ => false
                }
              }
          } catch {
            // Read errors are logged rather than rethrown, so scanning goes on with the next file.
            case e: Throwable => getLogger.error(s"Error!! $e", e)
          }
        }
      }

      if (goPackageFilePaths.isEmpty) {
        getLogger.lifecycle("No proto packages found")
        return
      }

      goPackageFilePaths.foreach { case (packageName, filePaths) =>
        // Built as one string and split on whitespace at run time; e.g. package foo.v1 with
        // a.proto and b.proto gives one protoc run listing both paths.
        val command =
          s"""$protocPath
             |-I${extension.protoDir}
             |-I${extension.goPath}/src
             |-I${extension.goPath}/src/github.com/grpc-ecosystem/grpc-gateway/third_party/googleapis
             |--go_out=plugins=grpc:$generatedDir ${filePaths.mkString(" ")}
             |--grpc-gateway_out=logtostderr=true:$generatedDir
             |--swagger_out=logtostderr=true:$generatedDir""".stripMargin

        getLogger.lifecycle(s"Running command to generate code for '$packageName' package ...")
        getLogger.debug(command, Seq.empty: _*)

        // rethrowFailure turns a nonzero protoc exit into a build failure, which skips any
        // packages not yet processed.
        getProject.exec((spec: ExecSpec) => {
          spec.setCommandLine(command.split("\\s+"): _*)
          spec.setEnvironment(goEnvVars(extension).asJava)
        }).rethrowFailure
      }
    }
  }
}
