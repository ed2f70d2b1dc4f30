/*
 * One class serves two roles chosen by caseIndex: as a Gson ObjectConstructor it creates an empty
 * collection or map, and as a ListenerSet event it fires one callback on a player, audio output or
 * output-provider listener. Both switch statements read the same caseIndex, but construct names
 * cases 0 to 7 and invoke names 9 to 13, and each has its own default.
 */
package app.reflect;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.audio.AudioOutput;

import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.internal.ObjectConstructor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import sinklistener.OutputProviderListener;

public final class ConstructorListenerEvent implements ObjectConstructor, ListenerSet.Event {
    public final int caseIndex;

    public ConstructorListenerEvent(int caseIndex) {
        this.caseIndex = caseIndex;
    }

    @Override
    public Object construct() {
        switch (this.caseIndex) {
            case 0:
                return new TreeSet();
            case 1:
                return new LinkedHashSet();
            case 2:
                return new ArrayDeque();
            case 3:
                return new ArrayList();
            case 4:
                return new ConcurrentSkipListMap();
            case 5:
                return new ConcurrentHashMap();
            case 6:
                return new TreeMap();
            case 7:
                return new LinkedHashMap();
            // Every value outside 0 to 7, including the event indexes 9 to 13, yields Gson's
            // LinkedTreeMap, so an instance built for an event still returns a map if construct is
            // called.
            default:
                return new LinkedTreeMap();
        }
    }

    @Override
    public void invoke(Object listener) {
        // Each case casts listener to the interface it calls, so the ListenerSet must hold
        // listeners of that type.
        switch (this.caseIndex) {
            case 9:
                ((Player.Listener) listener).onRenderedFirstFrame();
                return;
            case 10:
                ((AudioOutput.Listener) listener).onUnderrun();
                return;
            case 11:
                ((AudioOutput.Listener) listener).onReleased();
                return;
            case 12:
                ((AudioOutput.Listener) listener).onOffloadDataRequest();
                return;
            case 13:
                ((AudioOutput.Listener) listener).onOffloadPresentationEnded();
                return;
            // Any value other than 9 to 13, the constructor indexes included, treats the listener
            // as an OutputProviderListener; any other listener type throws ClassCastException.
            default:
                ((OutputProviderListener) listener).onFormatSupportChanged();
                return;
        }
    }
}
