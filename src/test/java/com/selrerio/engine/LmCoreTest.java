/*
 * Checks LmCore against values worked out by hand: the forward pass, one training epoch of
 * backpropagation, and saving and loading a model plain, encrypted and under a decimal-comma
 * locale. Model files are written in a temporary folder. The first line is a header (inputs,
 * hidden neurons, outputs, hidden layers, then one more value). Each later line holds one source
 * neuron's weights to the next layer, with the layers listed from the output back to the input.
 */
package com.selrerio.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selrerio.utility.cipher.Cryptography;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LmCoreTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static double sigmoid(double v) {
		return 1.0 / (1.0 + Math.exp(-v));
	}

	/** Writes a plain model file, one line for each argument. */
	private String model(String... lines) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), String.join("\n", lines).getBytes());
		return file.getPath();
	}

	@Test
	public void detectGivesTheOutputLayer() throws Exception {
		// 2 inputs, 1 hidden neuron, 1 output: hidden -> output 0.8, input 0 -> hidden 0.5, input 1 -> hidden -1.
		LmCore lmCore = new LmCore(model("2,1,1,1,1.0,", "0.8,", "0.5,", "-1.0,"), null);
		// No bias term is added: the hidden value is sigmoid(0.5 * 0.6 + (-1.0) * 0.2), which is
		// sigmoid(0.1).
		double hidden = sigmoid(0.5 * 0.6 - 1.0 * 0.2);
		assertArrayEquals(new double[] { sigmoid(0.8 * hidden) }, lmCore.Detect(new double[] { 0.6, 0.2 }), 1e-12);
	}

	@Test
	public void buildModelTakesOneBackPropagationStepAnEpoch() throws Exception {
		// 1 input, three hidden layers of 2 neurons, 1 output; the weights of each layer alike.
		double w1 = 0.5, w2 = -0.4, w3 = 0.3, w4 = 0.8, x = 0.7, d = 0.9;
		LmCore lmCore = new LmCore(model("1,2,1,3,1.0,", "0.8,", "0.8,", "0.3,0.3,", "0.3,0.3,", "-0.4,-0.4,",
				"-0.4,-0.4,", "0.5,0.5,"), null);
		Vector input = new Vector();
		input.add(new double[] { x });
		Vector desired = new Vector();
		desired.add(new double[] { d });

		// One epoch ends at level 0; Percentage is positive after training, and ResetParams brings
		// it back to 0.
		assertEquals(0, lmCore.BuildModel(1, input, desired));
		assertTrue(lmCore.Percentage() > 0);
		lmCore.ResetParams();
		assertEquals(0, lmCore.Percentage());

		// Within a layer the two neurons have equal weights, so each neuron in the next layer
		// receives twice weight times activation; hence the factors of 2.
		double h1 = sigmoid(w1 * x), h2 = sigmoid(2 * w2 * h1), h3 = sigmoid(2 * w3 * h2), o = sigmoid(2 * w4 * h3);
		double delta = o * (1 - o) * (d - o);
		w4 += delta * h3;
		// Each delta uses the weight that was just updated, and a factor of 2 appears only where
		// the delta sums over two equal neurons.
		delta = h3 * (1 - h3) * delta * w4;
		w3 += delta * h2;
		delta = h2 * (1 - h2) * 2 * delta * w3;
		w2 += delta * h1;
		delta = h1 * (1 - h1) * 2 * delta * w2;
		w1 += delta * x;
		// Weights are saved in file order: output first, then the hidden layers back toward the
		// input.
		double[] expected = { w4, w4, w3, w3, w3, w3, w2, w2, w2, w2, w1, w1 };

		String path = folder.getRoot() + "/trained.txt";
		lmCore.SaveModel(path, null);
		List<String> lines = Files.readAllLines(new File(path).toPath());
		// The header line is skipped; the trailing comma adds no empty item because split drops
		// trailing empty strings.
		String[] saved = String.join("", lines.subList(1, lines.size())).split(",");
		assertEquals(expected.length, saved.length);
		for (int i = 0; i < expected.length; i++) {
			assertEquals("weight " + i, expected[i], Double.parseDouble(saved[i]), 1e-6);
		}
	}

	@Test
	public void aSavedModelLoadsBackPlainOrEncrypted() throws Exception {
		LmCore lmCore = new LmCore(3, 4, 2, 2, 0.5);
		double[] input = { 0.1, 0.5, 0.9 };
		double[] expected = lmCore.Detect(input);

		String plain = folder.getRoot() + "/plain.txt";
		// A different model writes this file first, so the next save has to overwrite it.
		new LmCore(3, 2).SaveModel(plain, null);
		// Saved again to the same path, in a locale that writes a decimal comma.
		Locale locale = Locale.getDefault();
		// Under the German locale the default number format uses a decimal comma, which would
		// clash with the comma separator; matching output after loading shows the saved numbers
		// still parse.
		Locale.setDefault(Locale.GERMANY);
		lmCore.SaveModel(plain, null);
		Locale.setDefault(locale);
		assertArrayEquals(expected, new LmCore(plain, null).Detect(input), 1e-5);

		String encrypted = folder.getRoot() + "/encrypted.txt";
		lmCore.SaveModel(encrypted, EngineExample.ENCRYPT);
		// Decrypts with the same key string that ENCRYPT uses.
		LmCore.ICryptography decrypt = text -> Cryptography.decrypt(EngineCommon.buildCipherKey(20150416L), text);
		assertArrayEquals(expected, new LmCore(encrypted, decrypt).Detect(input), 1e-5);

		// SaveModel does not create a missing parent folder; it throws IOException.
		assertThrows(IOException.class, () -> lmCore.SaveModel(folder.getRoot() + "/none/model.txt", null));
	}
}
