/*
 * Installs the protoc compiler and, optionally, the Go gRPC tooling. run detects the OS and
 * architecture and stops early if protoc already exists. Otherwise it fetches the release zip
 * through downloadFile into the temp directory, unzips it into the protoc directory and makes the
 * bin files executable. When Go is enabled, it then runs go get for a fixed tool list plus any
 * extra packages, using GOROOT's go binary and the extension's GOPATH.
 */
package com.welsatec.grpc.task

import java.nio.file.attribute.PosixFilePermission

import better.files._
import com.welsatec.grpc._
import javax.inject.Inject
import jodd.io.ZipUtil
import org.apache.commons.lang3.SystemUtils
import org.gradle.api.{DefaultTask, GradleException}
import org.gradle.api.tasks.TaskAction
import okhttp3._
import okio.Okio

class GrpcDownloadTask @Inject()(version: String) extends DefaultTask {
	setGroup("grpc")
	setDescription("Download gRPC toolset")

	val extension: GrpcPluginExtension = getExtension[GrpcPluginExtension](getProject, "grpc")

	val protoReleaseUrl = extension.protoReleaseUrl
	/**
	 * Holds the zip fetched by run, and stays None when protoc was already present.
	 */
	var protocDownloadArtifact: Option[java.io.File] = None
	/**
	 * If this binary exists, installation counts as already done.
	 */
	val protocPath = new java.io.File(extension.protocDir, Seq("bin", "protoc").mkString(java.io.File.separator))

	@TaskAction
	def run(): Unit = {
		// Only macOS and Linux are accepted, and any other OS fails the build before anything is
		// downloaded.
		val (platform, osArch) =
			if (SystemUtils.IS_OS_MAC_OSX) {
				("osx", SystemUtils.OS_ARCH)
			} else if (SystemUtils.IS_OS_LINUX) {
				("linux", SystemUtils.OS_ARCH)
			} else {
				throw new GradleException(s"Failed to download protoc, due to unsupported platform (${SystemUtils.OS_NAME}/${SystemUtils.OS_ARCH})")
			}

		// protoc release artifacts name the 64-bit x86 architecture x86_64
		var arch = osArch
		// For example, on Linux amd64 the URL ends in protoc-<version>-linux-x86_64.zip, while
		// other arch values are used unchanged.
		if (Seq("amd64").contains(osArch)) {
			arch = "x86_64"
		}

		getLogger.lifecycle(s"Recognized system info, platform: $platform, arch: $arch")

		// Returning here also skips the Go tool installation below, so those tools are fetched
		// only together with a fresh protoc.
		if (protocPath.exists) {
			return
		}

		protocPath.getParentFile.ensure
		getLogger.lifecycle(s"$protocPath not found, need to download")

		protocDownloadArtifact = downloadFile(s"$protoReleaseUrl/v$version/protoc-$version-$platform-$arch.zip")

		try {
			ZipUtil.unzip(protocDownloadArtifact.get, extension.protocDir)
			// Execute permission is added to each regular file in bin so that protoc can be run.
			Seq(extension.protocDir, "bin").mkString(java.io.File.separator).toFile.children
				.filter(_.isRegularFile())
				.foreach(_.addPermission(PosixFilePermission.OWNER_EXECUTE))
		} catch {
			// Any failure while unzipping or setting permissions becomes a single extraction
			// error.
			case _ =>
				throw new GradleException(s"Failed to extract protoc from $protocDownloadArtifact")
		}

		if (!extension.goEnabled) {
			return
		}

		getLogger.lifecycle("Downloading protoc-gen-go")

		import scala.collection.JavaConverters._

		if (!sys.env.contains("GOROOT")) {
			throw new GradleException("GOROOT environment variable unavailable")
		}

		// The go binary comes from GOROOT, not from PATH.
		val go = Seq(sys.env("GOROOT"), "bin", "go").mkString(java.io.File.separator)

		Seq(
			s"$go get -u github.com/grpc-ecosystem/grpc-gateway/protoc-gen-grpc-gateway",
			s"$go get -u github.com/grpc-ecosystem/grpc-gateway/protoc-gen-swagger",
			s"$go get -u github.com/golang/protobuf/protoc-gen-go",
			s"$go get -u google.golang.org/grpc",
			s"$go get -u github.com/wadey/gocovmerge",
			s"$go get -u github.com/axw/gocov/gocov",
			s"$go get -u github.com/AlekSi/gocov-xml",
			s"$go get -u github.com/swaggo/swag/cmd/swag"
		) ++ extension.goExtraPackages.map(pkg => s"$go get -u $pkg") foreach { command =>
			getLogger.lifecycle(
				s"""Running command ...
               |$command""".stripMargin)

			getProject.exec { spec =>
				spec.setCommandLine(command.split("\\s+"): _*)
				// The extension's GOPATH replaces any inherited value, so the tools are installed
				// under goPath.
				spec.setEnvironment((sys.env ++ Map("GOPATH" -> extension.goPath.toString)).asJava)
			}
		}
	}

	/**
	 * Fetches url with httpClient and saves the body in the extension's temp directory, under the
	 * filename given in Content-Disposition. It returns Some(file) on success. A non-200 status or
	 * a missing filename closes the response and fails the build.
	 */
	def downloadFile(url: String): Option[java.io.File] = {
		val request = new Request.Builder().url(url).build()
		val response = httpClient.newCall(request).execute()

		if (response.code != 200) {
			response.close()
			throw new GradleException(s"Failed to download file from $url, due to HTTP error (${response.code})")
		}

		val disposition = response.header("Content-Disposition")
		Option(disposition).flatMap("""filename=(\S+)""".r.findFirstMatchIn(_)) match {
			case Some(filename) =>
				val name = filename.group(1)
				// Accepts only a plain name, so the file is created directly inside tempDir; for
				// example, '../x.zip' has getName 'x.zip', which differs from the name, so it is
				// refused.
				if (name == "." || name == ".." || new java.io.File(name).getName != name) {
					response.close()
					throw new GradleException(s"Failed to download file from $url, invalid filename in Content-Disposition ($name)")
				}

				val downloadArtifact = Some(new java.io.File(extension.tempDir.ensure, name))
				// The whole response body is streamed into the new file.
				use(Okio.buffer(Okio.sink(downloadArtifact.get)))(_.writeAll(response.body().source()))
				getLogger.lifecycle(s"Downloaded file from $url to save in $downloadArtifact")

				downloadArtifact
			case None =>
				response.close()
				throw new GradleException("Failed to download protoc, no filename= found in Content-Disposition")
		}
	}
}
