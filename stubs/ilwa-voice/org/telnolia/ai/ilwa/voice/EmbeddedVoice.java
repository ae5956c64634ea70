/*
 * Stand-in for Ilwa's embedded Java voice engine (a text-to-speech engine with native resources,
 * not available here), loaded by name by org.telnolia.ai.ilwa.IlwaVoiceSupervisor. It renders a
 * text as a WAV clip (16 kHz, 16-bit mono): 80 ms per character, a tone whose pitch follows the
 * letter, silence for spaces and punctuation. Once closed it refuses to speak.
 */
package org.telnolia.ai.ilwa.voice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class EmbeddedVoice implements AutoCloseable {
	private static final float RATE = 16_000f;
	private static final int SAMPLES_PER_CHARACTER = 1_280;
	private volatile boolean closed;

	public byte[] synthesize(String text) throws IOException {
		if (closed)
			throw new IllegalStateException("La voz embebida está cerrada.");
		byte[] pcm = new byte[text.length() * SAMPLES_PER_CHARACTER * 2];
		for (int c = 0; c < text.length(); c++) {
			char letter = Character.toLowerCase(text.charAt(c));
			if (!Character.isLetterOrDigit(letter))
				continue;
			double pitch = 180 + 12 * (letter % 32);
			for (int s = 0; s < SAMPLES_PER_CHARACTER; s++) {
				short sample = (short) (8_000 * Math.sin(2 * Math.PI * pitch * s / RATE));
				int at = (c * SAMPLES_PER_CHARACTER + s) * 2;
				pcm[at] = (byte) sample;
				pcm[at + 1] = (byte) (sample >> 8);
			}
		}
		AudioFormat format = new AudioFormat(RATE, 16, 1, true, false);
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2),
				AudioFileFormat.Type.WAVE, wav);
		return wav.toByteArray();
	}

	@Override
	public void close() {
		closed = true;
	}
}
