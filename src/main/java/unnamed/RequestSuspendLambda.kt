/*
 * Performs one blocking HTTP request as a hand-built suspend lambda and returns the response body
 * as text. create copies the captured request settings onto a new instance bound to the given
 * completion. invoke builds that instance and runs invokeSuspend with a Unit result. invokeSuspend
 * opens the connection, writes the optional JSON body and turns the status code into a string or
 * an exception. The code has no suspension point, so the work runs to the end on the calling
 * thread.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package unnamed

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

class RequestSuspendLambda(
  private val url: String,
  private val method: String,
  private val withHeader: Boolean,
  private val body: String?,
  continuation: Continuation<Any?>?
) :
  SuspendLambda(2, continuation), Function2<Any, Continuation<*>, Any?> {
  /**
   * Each call gets a fresh instance, so state tied to one completion is never shared between
   * calls.
   */
  override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
    RequestSuspendLambda(url, method, withHeader, body, completion as Continuation<Any?>)

  override fun invoke(value: Any, completion: Continuation<*>): Any? =
    (create(value, completion) as RequestSuspendLambda).invokeSuspend(Result.success(Unit))

  override fun invokeSuspend(result: Result<Any?>): Any? {
    // Rethrows a failure passed in by the caller before any network work starts.
    result.getOrThrow()
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
      // Redirects are not followed, so a 3xx status falls through to the generic error message.
      connection.instanceFollowRedirects = false
      connection.requestMethod = method
      connection.connectTimeout = 20000
      connection.readTimeout = 20000
      connection.useCaches = false
      if (withHeader) {
        connection.setRequestProperty("X-Meridian-App", "1")
      }
      body?.let {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { output ->
          output.write(body.toByteArray())
        }
      }
      // Maps the status code to the body text or a user-facing error message
      return when (connection.responseCode) {
        HttpURLConnection.HTTP_OK ->
          connection.inputStream.bufferedReader().use { it.readText() }
        // A 204 response yields an empty string rather than an error.
        HttpURLConnection.HTTP_NO_CONTENT -> ""
        HttpURLConnection.HTTP_NOT_FOUND -> throw LinkExpiredException("Ссылка больше не работает — возьмите новую в боте")
        else -> throw IOException(
          when (connection.responseCode) {
            HttpURLConnection.HTTP_UNAUTHORIZED,
            HttpURLConnection.HTTP_FORBIDDEN ->
              "Нет доступа. Проверьте ссылку подключения."
            HttpURLConnection.HTTP_NOT_FOUND,
            HttpURLConnection.HTTP_GONE ->
              "Ссылка больше не работает. Возьмите новую в боте."
            HttpURLConnection.HTTP_CLIENT_TIMEOUT,
            HttpURLConnection.HTTP_GATEWAY_TIMEOUT ->
              "Сервис не ответил. Попробуйте ещё раз."
            429 ->
              "Слишком много запросов. Попробуйте чуть позже."
            in 500..599 ->
              "Сервис временно недоступен. Попробуйте позже."
            else -> "Не удалось выполнить запрос. Попробуйте ещё раз."
          }
        )
      }
    } finally {
      // Runs after success and after every thrown exception, so the connection is always released.
      connection.disconnect()
    }
  }
}
