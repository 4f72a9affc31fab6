/*
 * Single callback that receives a topic once it has been opened.
 */
package com.mivotor.assist.aed;

public interface OnAEDTopicOpenedListener {
   void onTopicOpened (AEDTopic topic);
}
