/*
 * One class stands in for many single-method callback interfaces, and every method that switches
 * reads the same `kind`, fixed at construction. accept, evaluate, getConstructor, parseKey,
 * parseParameters, serializeKey and serializeParameters branch on it. The other methods make one
 * delegating call whatever the kind. Because every switch reads one field, an instance must be
 * used only in the role its kind was chosen for. For example, kind 15 passed to
 * serializeParameters falls to the default branch and casts its input to
 * ChaCha20Poly1305Parameters.
 */
package app.platform.dispatch;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.media3.common.Format;

import androidx.media3.common.util.Consumer;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.hls.HlsDataSourceFactory;
import androidx.media3.exoplayer.hls.playlist.DefaultHlsPlaylistTracker;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParserFactory;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistTracker;
import androidx.media3.exoplayer.mediacodec.LoudnessCodecController;
import androidx.media3.exoplayer.source.chunk.BundledChunkExtractor;
import androidx.media3.exoplayer.upstream.CmcdConfiguration;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.exoplayer.util.ReleasableExecutor;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.metadata.id3.Id3Decoder;

import com.getkeepsafe.relinker.ReLinker;
import com.google.crypto.tink.Key;
import com.google.crypto.tink.Parameters;
import com.google.crypto.tink.SecretKeyAccess;
import com.google.common.base.Supplier;
import com.google.crypto.tink.aead.AesCtrHmacAeadKey;
import com.google.crypto.tink.aead.AesCtrHmacAeadParameters;
import com.google.crypto.tink.aead.AesEaxKey;
import com.google.crypto.tink.aead.AesEaxParameters;
import com.google.crypto.tink.aead.AesGcmKey;
import com.google.crypto.tink.aead.AesGcmParameters;
import com.google.crypto.tink.aead.AesGcmSivKey;
import com.google.crypto.tink.aead.AesGcmSivParameters;
import com.google.crypto.tink.aead.ChaCha20Poly1305Parameters;
import com.google.crypto.tink.internal.KeyParser;
import com.google.crypto.tink.internal.KeySerializer;
import com.google.crypto.tink.internal.MutableSerializationRegistry;
import com.google.crypto.tink.internal.ParametersParser;
import com.google.crypto.tink.internal.ParametersSerializer;
import com.google.crypto.tink.internal.ProtoKeySerialization;
import com.google.crypto.tink.internal.ProtoParametersSerialization;
import com.google.crypto.tink.internal.Serialization;

import io.flutter.util.ViewUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.util.concurrent.ExecutorService;

// Implements several small callback interfaces; each method picks its target call by `kind`.
public final class MultiRoleDispatcher implements Consumer, DrmSessionManager.DrmSessionReference, ReLinker.Logger,
		HlsPlaylistTracker.Factory, LoudnessCodecController.LoudnessParameterUpdateListener,
		BundledChunkExtractor.ManifestFormatMerger,
		ViewUtils.ViewVisitor,
		Id3Decoder.FramePredicate, ParametersSerializer.ParametersSerializationFunction,
		ParametersParser.ParametersParsingFunction, KeySerializer.KeySerializationFunction,
		KeyParser.KeyParsingFunction {

	/**
	 * The switches use 0 and 1 in accept, 8 in getConstructor, 11 in evaluate and 13 to 25 in the
	 * serializers and parsers; each method's default catches every other value.
	 */
	public final int kind;

	public MultiRoleDispatcher(int kind) {
		this.kind = kind;
	}

	/**
	 * Any kind other than 0 or 1 treats the argument as an ExecutorService. A dispatcher of kind
	 * 11 therefore shuts down an executor it is given, and throws ClassCastException for a DRM
	 * event dispatcher.
	 */
	@Override
	public void accept(Object o) {
		switch (kind) {
			case 0:
				((DrmSessionEventListener.EventDispatcher) o).drmKeysRemoved();
				break;
			case 1:
				((DrmSessionEventListener.EventDispatcher) o).drmKeysRestored();
				break;
			default:
				((ExecutorService) o).shutdown();
				break;
		}
	}

	@Override
	public boolean evaluate(int majorVersion, int id0, int id1, int id2, int id3) {
		// Kind 11 defers to the library's no-frames predicate, and every other kind keeps only the
		// two frame families below. With majorVersion 3, ids 'C','O','M','M' pass while
		// 'C','O','M','X' fail; with majorVersion 2 the fourth id is never checked, so 'C','O','M'
		// followed by anything passes.
		switch (kind) {
			case 11:
				return Id3Decoder.NO_FRAMES_PREDICATE.evaluate(majorVersion, id0, id1, id2, id3);
			default:
				// The frames Mp3Extractor needs: COMM and MLLT (COM and MLL in ID3 v2.2).
				return (id0 == 'C' && id1 == 'O' && id2 == 'M' && (id3 == 'M' || majorVersion == 2))
						|| (id0 == 'M' && id1 == 'L' && id2 == 'L' && (id3 == 'T' || majorVersion == 2));
		}
	}

	/**
	 * Looks up an extractor constructor by class name through reflection, so this compiles without
	 * those classes. Kind 8 first invokes the static isAvailable method and returns the one-int
	 * constructor only when the result is Boolean.TRUE, else null; a null result also counts as
	 * false. Every other kind returns the no-argument constructor. A class that cannot be found
	 * reaches the caller as ClassNotFoundException.
	 */
	public Constructor getConstructor() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		switch (kind) {
			case 8:
				return Boolean.TRUE.equals(Class.forName("androidx.media3.decoder.flac.FlacLibrary").getMethod("isAvailable").invoke(null))
						? Class.forName("androidx.media3.decoder.flac.FlacExtractor").asSubclass(Extractor.class).getConstructor(int.class) : null;
			default:
				return Class.forName("androidx.media3.decoder.midi.MidiExtractor").asSubclass(Extractor.class).getConstructor();
		}
	}

	@Override
	public Key parseKey(Serialization serialization, SecretKeyAccess access) throws GeneralSecurityException {
		// The cast runs before the switch, so a serialization of another type throws
		// ClassCastException whatever the kind; every branch then makes the same registry call.
		ProtoKeySerialization protoKeySerialization = (ProtoKeySerialization) serialization;
		switch (kind) {
			case 16:
				return MutableSerializationRegistry.globalInstance().parseKey(protoKeySerialization, access);
			case 20:
				return MutableSerializationRegistry.globalInstance().parseKey(protoKeySerialization, access);
			case 24:
				return MutableSerializationRegistry.globalInstance().parseKey(protoKeySerialization, access);
			default:
				return MutableSerializationRegistry.globalInstance().parseKey(protoKeySerialization, access);
		}
	}

	@Override
	public Parameters parseParameters(Serialization serialization) throws GeneralSecurityException {
		// Same shape as parseKey: the cast comes first, and kinds 14, 18, 22 and the default all
		// make one shared registry call.
		ProtoParametersSerialization protoParametersSerialization = (ProtoParametersSerialization) serialization;
		switch (kind) {
			case 14:
				return MutableSerializationRegistry.globalInstance().parseParameters(protoParametersSerialization);
			case 18:
				return MutableSerializationRegistry.globalInstance().parseParameters(protoParametersSerialization);
			case 22:
				return MutableSerializationRegistry.globalInstance().parseParameters(protoParametersSerialization);
			default:
				return MutableSerializationRegistry.globalInstance().parseParameters(protoParametersSerialization);
		}
	}

	/**
	 * Ignores kind and forwards to the library's empty reference.
	 */
	@Override
	public void release() {
		DrmSessionManager.DrmSessionReference.EMPTY.release();
	}

	/**
	 * Ignores kind; the answer is true when the view or one of its descendants has focus.
	 */
	@Override
	public boolean run(View view) {
		return view.hasFocus();
	}

	@Override
	public Serialization serializeKey(Key key, SecretKeyAccess access) throws GeneralSecurityException {
		// Kinds 15, 19 and 23 each cast to one key class, with AES-GCM-SIV as the default. A key
		// of another class throws ClassCastException before the registry is reached.
		switch (kind) {
			case 15:
				return MutableSerializationRegistry.globalInstance().serializeKey((AesCtrHmacAeadKey) key, ProtoKeySerialization.class, access);
			case 19:
				return MutableSerializationRegistry.globalInstance().serializeKey((AesEaxKey) key, ProtoKeySerialization.class, access);
			case 23:
				return MutableSerializationRegistry.globalInstance().serializeKey((AesGcmKey) key, ProtoKeySerialization.class, access);
			default:
				return MutableSerializationRegistry.globalInstance().serializeKey((AesGcmSivKey) key, ProtoKeySerialization.class, access);
		}
	}

	@Override
	public Serialization serializeParameters(Parameters parameters) throws GeneralSecurityException {
		// Kinds 13, 17, 21 and 25 pick the AES parameter classes, and any other kind treats the
		// input as ChaCha20Poly1305 parameters.
		switch (kind) {
			case 13:
				return MutableSerializationRegistry.globalInstance().serializeParameters((AesCtrHmacAeadParameters) parameters, ProtoParametersSerialization.class);
			case 17:
				return MutableSerializationRegistry.globalInstance().serializeParameters((AesEaxParameters) parameters, ProtoParametersSerialization.class);
			case 21:
				return MutableSerializationRegistry.globalInstance().serializeParameters((AesGcmParameters) parameters, ProtoParametersSerialization.class);
			case 25:
				return MutableSerializationRegistry.globalInstance().serializeParameters((AesGcmSivParameters) parameters, ProtoParametersSerialization.class);
			default:
				return MutableSerializationRegistry.globalInstance().serializeParameters((ChaCha20Poly1305Parameters) parameters, ProtoParametersSerialization.class);
		}
	}

	@Override
	public void log(String message) {
		// Writes each native-loader message at debug level under a fixed tag, whatever the kind.
		Log.d("ReLinker", message);
	}

	@Override
	public HlsPlaylistTracker createTracker(HlsDataSourceFactory dataSourceFactory, LoadErrorHandlingPolicy loadErrorHandlingPolicy,
			HlsPlaylistParserFactory playlistParserFactory, CmcdConfiguration cmcdConfiguration,
			Supplier<ReleasableExecutor> downloadExecutorSupplier) {
		// Builds a new default tracker on each call, passing every factory argument through
		// unchanged.
		return new DefaultHlsPlaylistTracker(dataSourceFactory, loadErrorHandlingPolicy, playlistParserFactory, cmcdConfiguration,
				downloadExecutorSupplier);
	}

	@Override
	public Bundle onLoudnessParameterUpdate(Bundle parameters) {
		return LoudnessCodecController.LoudnessParameterUpdateListener.DEFAULT.onLoudnessParameterUpdate(parameters);
	}

	@Override
	public Format merge(Format manifestFormat, Format sampleFormat) {
		// Both formats go to the library's default merger; kind plays no part.
		return BundledChunkExtractor.ManifestFormatMerger.DEFAULT.merge(manifestFormat, sampleFormat);
	}
}
