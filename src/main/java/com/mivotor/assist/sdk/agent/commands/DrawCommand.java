/*
 * Turns a draw message into an annotation on screen: the payload after the two-byte type is read
 * as XML, parsed into an Annotation, and handed to the annotation view on the main thread together
 * with the sending agent's name and the topic id. Parse failures are logged and nothing is drawn.
 */
package com.mivotor.assist.sdk.agent.commands;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivotor.assist.aed.AEDMetadata;
import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.messages.MessageParser;
import com.mivotor.assist.sdk.core.Annotation;
import com.mivotor.assist.sdk.core.AnnotationDrawableView;
import com.mivotor.assist.sdk.parser.AnnotationXmlParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public final class DrawCommand implements Command {
  private static final String TAG = DrawCommand.class.getSimpleName();

  private AnnotationDrawableView annotationView;
  private AnnotationXmlParser annotationXmlParser;

  public DrawCommand(AnnotationDrawableView annotationView) {
    this.annotationView = annotationView;
    this.annotationXmlParser = new AnnotationXmlParser();
  }

  @Override
  public void execute(byte[] command, AEDParticipant source, AEDTopic topic) {
    // May be null when the source or its metadata is missing; it is passed on to the view as is.
    String agentName = getAgentName(source);

    try {
      final Annotation annotation = parseAnnotationFromXml(command);

      // The topic id is read here, before posting, so only the int crosses over to the UI thread.
      postAnnotationDrawToLooper(annotation, agentName, topic.getId());
    } catch (XmlPullParserException e) {
      Log.e(TAG, "Failed parsing Annotation XML", e);
    } catch (IOException e) {
      Log.e(TAG, "Failed parsing Annotation XML", e);
    }
  }

  private Annotation parseAnnotationFromXml(byte[] command)
      throws XmlPullParserException, IOException {
    // Decoded with the platform default charset, since the String constructor is given no charset.
    String messagePayload = MessageParser.parseMessagePayloadAsString(command);

    return annotationXmlParser.parse(messagePayload);
  }

  private void postAnnotationDrawToLooper(
      final Annotation annotation, final String annotationSource, final int topicId) {
    // A handler on the main looper runs the draw on the UI thread, whatever thread delivered the
    // message.
    Handler handler = new Handler(Looper.getMainLooper());

    handler.post(
        new Runnable() {
          @Override
          public void run() {
            annotationView.drawNewAnnotation(annotation, annotationSource, topicId);
          }
        });
  }

  private String getAgentName(AEDParticipant participant) {
    String name = null;

    if (participant != null) {
      AEDMetadata metaData = participant.getMetadata();

      if (metaData != null) {
        name = metaData.getValue("name");
      }
    }

    return name;
  }
}
