/*
 * A Gradle task in the grpc group that deletes the extension's working directory, and is attached
 * as a finalizer of any clean task.
 */
package com.welsatec.grpc.task

import com.welsatec.grpc._

import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

import scala.util.Try

class GrpcCleanTask @Inject()() extends DefaultTask {
	setGroup("grpc")
	setDescription("Clean gRPC build files")

	// Run after the standard clean task, if the project has one
	Try(getProject.getTasks.getByName("clean").finalizedBy(this))

	val extension: GrpcPluginExtension = getExtension[GrpcPluginExtension](getProject, "grpc")

	@TaskAction
	def run(): Unit = {
		getLogger.lifecycle("Deleting gRPC build files")

		// Checking first makes the task do nothing when no gRPC build output exists.
		if (extension.workingDir.exists)
			getProject.delete(extension.workingDir)
	}
}
