/*
 * Shared helpers for the tasks: one HTTP client with 30-second timeouts, task naming, extension
 * lookup, Kotlin-style scope functions, directory creation, resource closing, and Go PATH and
 * binary path resolution under goPath.
 */
package com.welsatec

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import org.apache.commons.text.WordUtils
import org.gradle.api.Project

package object grpc {

  val httpClient: OkHttpClient = new OkHttpClient.Builder()
    .connectTimeout(30, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .writeTimeout(30, TimeUnit.SECONDS)
    .build

  // Uncapitalized class name without its trailing "Task"
  def taskName(cls: Class[_]): String = {
    val taskName = WordUtils.uncapitalize(cls.getSimpleName)
    // For GrpcDownloadTask, uncapitalize gives grpcDownloadTask and the regex captures
    // grpcDownload. A name with no Task suffix is returned unchanged.
    val result = "(\\w+)Task".r.findFirstMatchIn(taskName).orNull
    if (result != null) result.group(1) else taskName
  }

  def getExtension[T](implicit project: Project, name: String): T = project.getExtensions.findByName(name).asInstanceOf[T]

  implicit class KotlinExtension[A](any: A) {
    def also(func: A => Unit): A = {
      func(any)
      any
    }

    def let[B](func: A => B): B = func(any)

    def runIf[B](filter: A => Boolean)(func: A => Unit) = if (filter(any)) func(any)

    def runIfNot[B](filter: A => Boolean)(func: A => Unit) = if (!filter(any)) func(any)
  }

  implicit class FileExtension(file: File) {
    def ensure: File = {
      if (!file.exists()) {
        file.mkdirs()
      }
      file
    }
  }

  /**
   * The structural type accepts any object with close(). Close runs once whether func returns or
   * throws, and the thrown exception is rethrown.
   */
  def use[A <: {def close() : Unit}](any: A)(func: A => Unit): Unit = {
    try {
      func(any)
    } catch {
      case e: Throwable => {
        any.close()
        throw e
      }
    }

    any.close()
  }

  def goEnvVars(extension: GrpcPluginExtension): Map[String, String] = {
    // Appends goPath/bin to the inherited PATH with a colon, so Go tools installed there are
    // found.
    sys.env ++ Map(
      "PATH" -> s"${sys.env.getOrElse("PATH", "")}:${extension.goPath + File.separator}bin"
    )
  }

  def commandPath(extension: GrpcPluginExtension, cmd: String): String = {
    new File(extension.goPath, Seq("bin", cmd).mkString(File.separator)).getCanonicalPath
  }

}
