// Stand-in for the host IDE platform's client sessions: the current session is the one of the current client id.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application

object ClientSessionsUtil {
  class ClientAppSession(val clientId: ClientId)

  fun getCurrentSession(application: Application): ClientAppSession = ClientAppSession(ClientId.current)
}
