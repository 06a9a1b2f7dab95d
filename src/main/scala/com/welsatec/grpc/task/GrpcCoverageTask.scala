/*
 * Merges Go coverage profiles into one report, then converts it to JSON and then to Cobertura XML
 * by running three external tools one after another. Each tool writes its stdout to a report file,
 * and that file is the input of the next step: gocovmerge produces the merged report, gocov
 * convert reads it as an argument, and gocov-xml reads the JSON through stdin. The helper command
 * resolves the tool path, sets the Go environment and wires the streams. The download task, which
 * installs these tools, runs before this one.
 */
package com.welsatec.grpc.task

import better.files._
import com.welsatec.grpc._
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecResult

class GrpcCoverageTask @Inject()() extends DefaultTask {
	setGroup("grpc")
	setDescription("Generate Cobertura coverage format report from go coverage report")

	dependsOn(taskName(classOf[GrpcDownloadTask]))

	val extension: GrpcPluginExtension = getExtension[GrpcPluginExtension](getProject, "grpc")

	@TaskAction
	def run(): Unit = {
		if (extension.goCoverageProfilesDir == null || !extension.goCoverageProfilesDir.isDirectory) {
			getLogger.lifecycle("No coverage profile directory or no reports")
			return
		}

		// Only bare file names are kept, because gocovmerge runs with the profiles directory as
		// its working directory.
		val filePaths = extension.goCoverageProfilesDir.getCanonicalPath.toFile.collectChildren(_.isRegularFile).map(_.path.getFileName.toString)

		// The report's parent directory must exist before its output stream can be opened.
		extension.coverageReport.getParentFile.mkdirs()
		getLogger.lifecycle(s"Running command to merge coverage reports, ${extension.coverageReport}")
		command(s"gocovmerge ${filePaths.mkString(" ")}", null, extension.coverageReport.toScala, extension.goCoverageProfilesDir.toScala)

		getLogger.lifecycle(s"Running command to convert coverage report to json report, ${extension.coverageJsonReport}")
		command(s"gocov convert ${extension.coverageReport}", null, extension.coverageJsonReport.toScala)

		getLogger.lifecycle(s"Running command to convert coverage report to Cobertura report, ${extension.coverageXmlReport}")
		command("gocov-xml", extension.coverageJsonReport.toScala, extension.coverageXmlReport.toScala)
	}

	/**
	 * Runs cmd with stdout written to outputFile and, when inputFile is non-null, stdin read from
	 * it. A null workingDir means the project directory. rethrowFailure turns a failed run into a
	 * build failure, and the input stream is closed in every case.
	 */
	private def command(cmd: String, inputFile: File, outputFile: File, workingDir: File = null): ExecResult = {
		val newCmd = commandPath(extension, cmd)

		getLogger.lifecycle(newCmd)

		val is = if (inputFile != null) inputFile.newInputStream else null

		try {
			outputFile.outputStream.apply { os =>
				getProject.exec { spec =>
					spec.setWorkingDir(if (workingDir == null) getProject.getProjectDir else workingDir.path)
					// The command is split on whitespace, so no single argument can contain a
					// space.
					spec.setCommandLine(newCmd.split("\\s+"): _*)

					var envVars = goEnvVars(extension)

					// Fall back to the grandparent of the project directory as GOPATH
					if (!envVars.contains("GOPATH")) {
						envVars = envVars ++ Map("GOPATH" -> s"${getProject.getProjectDir.getParentFile.getParentFile}")
					}

					import scala.collection.JavaConverters._
					spec.setEnvironment(envVars.asJava)
					spec.setStandardOutput(os)

					if (is != null) {
						spec.setStandardInput(is)
					}
				}.rethrowFailure
			}
		} finally {
			if (is != null) {
				is.close()
			}
		}
	}
}
