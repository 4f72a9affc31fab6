/*
 * Base for the handlers of incoming topic messages: it holds the root topic through which each
 * subclass looks up topics and participants, and it parses payload bytes as JSON.
 */
package com.mivotor.assist.aed.handler;

import com.mivotor.assist.aed.internal.AEDRootTopic;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public abstract class AEDMessageHandler implements MessageHandler {

   private AEDRootTopic rootTopic;

   protected AEDMessageHandler (AEDRootTopic rootTopic) {
      this.rootTopic = rootTopic;
   }

   protected AEDRootTopic getRootTopic() {
      return this.rootTopic;
   }

   /**
    * Bytes are decoded with the platform default charset; a JSON value that is not an object fails
    * the cast with ClassCastException.
    */
   protected JSONObject parseAsJson (byte[] data) {
      return (JSONObject) JSONValue.parse(new String(data));
   }

   protected JSONArray parseAsJsonArray (byte[] data) {
      return (JSONArray) JSONValue.parse(new String(data));
   }

}
