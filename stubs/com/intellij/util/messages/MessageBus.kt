// Stand-in for the host IDE platform's message bus: a publisher of a topic calls every listener subscribed to it.
package com.intellij.util.messages

import com.jetbrains.rd.util.lifetime.Lifetime
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class MessageBus internal constructor() {
  private val listeners = ConcurrentHashMap<Topic<*>, CopyOnWriteArrayList<Any>>()

  fun <L : Any> connect(lifetime: Lifetime, topic: Topic<L>, handler: L) {
    val topicListeners = listeners.computeIfAbsent(topic) { CopyOnWriteArrayList() }
    topicListeners.add(handler)
    lifetime.onTermination { topicListeners.remove(handler) }
  }

  fun <L : Any> syncPublisher(topic: Topic<L>): L =
    topic.listenerClass.cast(Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      listeners[topic]?.forEach { method.invoke(it, *(args ?: emptyArray())) }
    })
}
