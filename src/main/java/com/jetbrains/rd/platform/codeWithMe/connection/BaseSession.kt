package com.jetbrains.rd.platform.codeWithMe.connection

import com.jetbrains.rd.platform.codeWithMe.state.ClientIdUtil
import com.jetbrains.rd.util.reactive.IPropertyView

/**
 * A session whose connected state is exposed only as a read-only, observable property view.
 */
interface BaseSession {
    val connected: IPropertyView<ClientIdUtil>
}
