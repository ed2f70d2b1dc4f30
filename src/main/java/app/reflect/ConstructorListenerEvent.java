package app.reflect;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.audio.AudioOutput;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;

import sinklistener.OutputProviderListener;

/**
 * A single class implements both interfaces, so one instance serves only the range its caseIndex
 * was meant for. construct() handles 0 to 8, with 8 and above in default, and invoke() handles 9
 * to 14, with anything else in default.
 */
public final class ConstructorListenerEvent implements ObjectConstructor, ListenerSet.Event {
    public final int caseIndex;

    public ConstructorListenerEvent(int caseIndex) {
        this.caseIndex = caseIndex;
    }

    @Override
    public Object construct() {
        switch (this.caseIndex) {
            case 0:
                return ConstructorConstructor.n();
            case 1:
                return ConstructorConstructor.c();
            case 2:
                return ConstructorConstructor.h();
            case 3:
                return ConstructorConstructor.a();
            case 4:
                return ConstructorConstructor.g();
            case 5:
                return ConstructorConstructor.b();
            case 6:
                return ConstructorConstructor.j();
            case 7:
                return ConstructorConstructor.p();
            default:
                return ConstructorConstructor.r();
        }
    }

    @Override
    public void invoke(Object listener) {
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
            default:
                DefaultAudioSink.a(((OutputProviderListener) listener).audioSink);
                return;
        }
    }
}
