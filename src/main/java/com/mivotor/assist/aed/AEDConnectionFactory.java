/*
 * Static entry point that builds a root topic over the given transport factory and starts its
 * connection, passing the address, topic id, participant metadata, listener and session token
 * straight through.
 */
package com.mivotor.assist.aed;

import com.mivotor.assist.aed.impl.AEDRootTopicImpl;
import com.mivotor.assist.aed.internal.AEDRootTopic;
import com.mivotor.assist.aed.transport.AEDTransportFactory;

public final class AEDConnectionFactory {

   private AEDConnectionFactory() {
      // Hide the constructor
   }
   
   public static void connectRootTopic (String topicId,
         AEDMetadata participantMetadata,
		 boolean secure,
		 String host,
		 int port,
		 OnAEDTopicOpenedListener listener,
		 AEDTransportFactory transportFactory,
         String sessionToken
		) {
      // Each call builds its own root topic object; nothing is cached or shared between calls.
      AEDRootTopic rootTopic = new AEDRootTopicImpl(transportFactory);
      rootTopic.connect(secure, host, port, topicId, participantMetadata, listener, sessionToken,
            false);
   }
}
