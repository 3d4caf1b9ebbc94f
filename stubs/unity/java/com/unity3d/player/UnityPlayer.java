// Stand-in for the Unity host's UnityPlayer, which Unity brings at run time: it only prints each
// message sent to a Unity GameObject and keeps the messages, in order, for examples and tests.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

  // Each message as "gameObject methodName message", in the order they were sent.
  public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

  public static void UnitySendMessage(String gameObject, String methodName, String message) {
    String line = gameObject + " " + methodName + " " + message;
    System.out.println(line);
    messages.add(line);
  }
}
