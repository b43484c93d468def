/*
 * Builds a fully connected feed-forward network of linear input neurons, equally sized sigmoid
 * hidden layers and sigmoid outputs, trains it by per-row backpropagation, runs it on new inputs,
 * and writes or reads its weights as comma-separated text lines. Values flow by push: feeding
 * every input neuron through receive makes each neuron fire once all its incoming connections have
 * delivered, so outputs are ready as soon as the last input is fed. BuildModel and Detect share
 * this wiring and the weights held in Connection objects. BuildModel also advances the percentage
 * field that Percentage() returns and ResetParams clears. SaveModel and the file constructor use
 * the same line order, each line passed through an optional ICryptography hook.
 */
package com.selrerio.engine;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class LmCore {
	/**
	 * Progress is read as level = value / 100 and sub-step = value % 100; e.g. 5035 means level
	 * 50, sub-step 35. A finished BuildModel leaves it at 10099.
	 */
	private int percentage = 0;
	private double learningRate = 1.0;
	/**
	 * Hidden layers, each an ArrayList of Neuron, ordered from the one fed by the inputs to the
	 * one feeding the outputs.
	 */
	private ArrayList layers = new ArrayList();
	private ArrayList inputs = new ArrayList();
	private ArrayList outputs = new ArrayList();
	private HashMap inputIndex = new HashMap();
	/**
	 * Maps each output Neuron to its position, so BuildModel can find the error term of a
	 * connection's target.
	 */
	private HashMap outputIndex = new HashMap();
	/**
	 * Maps a hidden layer's position to a map from each of its neurons to its slot in that layer,
	 * used to index error-term arrays by connection target.
	 */
	private HashMap layerIndexes = new HashMap();

	public LmCore(int inputCount, int hiddenCount, int outputCount, int layerCount, double learningRate) {
		init(inputCount, hiddenCount, outputCount, layerCount, learningRate);
	}

	public LmCore(int inputCount, int outputCount) {
		// One hidden layer and learning rate 1.0; e.g. 4 inputs and 2 outputs give (4 + 2 + 1) / 2
		// = 3 hidden neurons.
		init(inputCount, (inputCount + outputCount + 1) / 2, outputCount, 1, 1.0);
	}

	/**
	 * Rebuilds a network saved by SaveModel: init wires it with random weights, then every weight
	 * is overwritten from the file in the order SaveModel wrote them. Each line goes through
	 * cryptography.Process when one is given, so it must undo the saving transform, and since
	 * readLine splits on line breaks a processed line must not contain one.
	 */
	public LmCore(String filePath, ICryptography cryptography) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		BufferedReader myFile = new BufferedReader(new FileReader(filePath));
		// first line: input count, hidden count, output count, layer count, learning rate
		String line = myFile.readLine();
		if (cryptography != null) {
			line = cryptography.Process(line);
		}
		StringTokenizer nodesCount = new StringTokenizer(line, ",");
		// StringTokenizer skips the empty token after SaveModel's trailing comma, so the saved
		// lines parse as written.
		init(Integer.parseInt(nodesCount.nextToken()), Integer.parseInt(nodesCount.nextToken()), Integer.parseInt(nodesCount.nextToken()), Integer.parseInt(nodesCount.nextToken()), Double.valueOf(nodesCount.nextToken()));
		// then one line of weights per neuron: last hidden layer, earlier hidden layers, inputs
		for (Neuron node : (ArrayList<Neuron>) layers.get(layers.size() - 1)) {
			// Tokens are consumed in the order of node.connections(), which init builds in target
			// order, so the n-th value lands on the link to the n-th neuron of the next layer.
			String _weights = myFile.readLine();
			if (cryptography != null) {
				_weights = cryptography.Process(_weights);
			}
			StringTokenizer weights = new StringTokenizer(_weights, ",");
			for (Connection connection : (ArrayList<Connection>) node.connections()) {
				connection.setWeight(Double.valueOf(weights.nextToken()));
			}
		}
		// Layer index - 1 holds the weights into layer index, so hidden layers are read from the
		// second-last down to the first.
		for (int index = layers.size() - 1; index > 0; index--) {
			for (Neuron node : (ArrayList<Neuron>) layers.get(index - 1)) {
				String _weights = myFile.readLine();
				if (cryptography != null) {
					_weights = cryptography.Process(_weights);
				}
				StringTokenizer weights = new StringTokenizer(_weights, ",");
				for (Connection connection : (ArrayList<Connection>) node.connections()) {
					connection.setWeight(Double.valueOf(weights.nextToken()));
				}
			}
		}
		for (Neuron node : (ArrayList<Neuron>) inputs) {
			String _weights = myFile.readLine();
			if (cryptography != null) {
				_weights = cryptography.Process(_weights);
			}
			StringTokenizer weights = new StringTokenizer(_weights, ",");
			for (Connection connection : (ArrayList<Connection>) node.connections()) {
				connection.setWeight(Double.valueOf(weights.nextToken()));
			}
		}
		myFile.close();
	}

	/**
	 * layerCount must be at least 1, because layers.get(0) is used unconditionally. All hidden
	 * layers get hiddenCount neurons.
	 */
	private void init(int inputCount, int hiddenCount, int outputCount, int layerCount, double learningRate) {
		this.learningRate = learningRate;
		for (int i = 1; i <= inputCount; i++) {
			inputs.add(new Neuron(false));
		}
		for (Neuron node : (ArrayList<Neuron>) inputs) {
			inputIndex.put(node, inputs.indexOf(node));
		}
		for (int i = 1; i <= layerCount; i++) {
			ArrayList layer = new ArrayList();
			for (int j = 1; j <= hiddenCount; j++) {
				layer.add(new Neuron(true));
			}
			layers.add(layer);
		}
		// indexOf matches by identity, as Neuron does not override equals; positions are stored
		// once so training looks them up without searching.
		for (ArrayList conLayer : (ArrayList<ArrayList>) layers) {
			HashMap conIndex = new HashMap();
			for (Neuron node : (ArrayList<Neuron>) conLayer) {
				conIndex.put(node, conLayer.indexOf(node));
			}
			layerIndexes.put(layers.indexOf(conLayer), conIndex);
		}
		for (int i = 1; i <= outputCount; i++) {
			outputs.add(new Neuron(true));
		}
		for (Neuron node : (ArrayList<Neuron>) outputs) {
			outputIndex.put(node, outputs.indexOf(node));
		}
		// fully connect consecutive layers with random weights in (-1, 1)
		for (Neuron input : (ArrayList<Neuron>) inputs) {
			for (Neuron targeted : (ArrayList<Neuron>) layers.get(0)) {
				input.connectTo(targeted, Math.random() * (Math.random() > 0.5 ? 1 : -1));
			}
		}
		for (int i = 1; i < layers.size(); i++) {
			for (Neuron hiddenInPosition : (ArrayList<Neuron>) layers.get(i - 1)) {
				for (Neuron targeted : (ArrayList<Neuron>) layers.get(i)) {
					hiddenInPosition.connectTo(targeted, Math.random() * (Math.random() > 0.5 ? 1 : -1));
				}
			}
		}
		for (Neuron hidden : (ArrayList<Neuron>) layers.get(layers.size() - 1)) {
			for (Neuron targeted : (ArrayList<Neuron>) outputs) {
				hidden.connectTo(targeted, Math.random() * (Math.random() > 0.5 ? 1 : -1));
			}
		}
	}

	/**
	 * Trains on rows pairing input.get(row) with desired.get(row), both double[], for up to
	 * iterations passes over desired.size() rows, changing weights after every row. A pass ends
	 * training early when its largest row error is below 0.01 or when progress stalls. Returns the
	 * last level reached (at most 100), or 0 if interrupted before the passes end. Call
	 * ResetParams before training again: the value 10099 left by a finished run means no later
	 * level can exceed lastLevel.
	 */
	public int BuildModel(int iterations, Vector input, Vector desired) {
		int result = 0;
		double bestResult = -1.0D;

		try {
			for (int iter = 0; iter < iterations; iter++) {
				int lastLevel = percentage / 100;
				int lastPercentage = percentage % 100;
				double maxError = 0.0D;

				for (int row = 0; row < desired.size(); row++) {
					double[] inputRow = (double[]) input.get(row);
					double[] desiredRow = (double[]) desired.get(row);

					// Feeding every input neuron runs the whole forward pass through receive, so
					// outputs are current once this loop ends; inputRow must hold one value per
					// input neuron.
					for (int j = 0; j < inputRow.length; j++) {
						((Neuron) inputs.get(j)).receive(inputRow[j]);
					}

					// output layer error terms
					double networkError = 0.0D;
					double[] outputGradient = new double[outputs.size()];
					int i = 0;
					for (Neuron n : (ArrayList<Neuron>) outputs) {
						double errorSignal = desiredRow[i] - n.output();
						// Error term of a sigmoid output, o(1 - o)(d - o); e.g. o = 0.8 and d = 1
						// give 0.8 * 0.2 * 0.2 = 0.032.
						outputGradient[i] = n.output() * (1.0D - n.output()) * errorSignal;
						i++;
						networkError += errorSignal * errorSignal;
					}

					// Weights into the outputs change here, before the hidden error terms below
					// are computed, so those terms read the updated weights.
					for (Neuron n : (ArrayList<Neuron>) layers.get(layers.size() - 1)) {
						for (Connection connection : (ArrayList<Connection>) n.connections()) {
							double weight = connection.weight();
							int index = (Integer) outputIndex.get(connection.target());
							connection.setWeight(weight + learningRate * outputGradient[index] * n.output());
						}
					}

					// back-propagate through the hidden layers
					// A single buffer serves every hidden layer. This relies on init making all
					// hidden layers the same size. The next layer's terms are read from a copy,
					// as this layer's are written over them.
					double[] gradientValues = new double[((ArrayList) layers.get(0)).size()];
					// Walks hidden layers from the last down to the second; each pass computes
					// that layer's terms into gradientValues, then updates the weights from layer
					// - 1 into it.
					for (int layer = layers.size() - 1; layer > 0; layer--) {
						double[] nextGradient = gradientValues.clone();
						int prop = 0;
						for (Neuron n : (ArrayList<Neuron>) layers.get(layer)) {
							double intermediate = n.output() * (1.0D - n.output());
							double sum = 0.0D;
							for (Connection connection : (ArrayList<Connection>) n.connections()) {
								// Only the last hidden layer feeds the outputs, so its sums use
								// outputGradient.
								if (layer == layers.size() - 1) {
									sum += outputGradient[(Integer) outputIndex.get(connection.target())] * connection.weight();
									continue;
								}
								sum += nextGradient[(Integer) ((HashMap) layerIndexes.get(layer + 1)).get(connection.target())] * connection.weight();
							}
							gradientValues[prop] = intermediate * sum;
							prop++;
						}

						for (Neuron n : (ArrayList<Neuron>) layers.get(layer - 1)) {
							for (Connection connection : (ArrayList<Connection>) n.connections()) {
								double weight = connection.weight();
								int index = (Integer) ((HashMap) layerIndexes.get(layer)).get(connection.target());
								connection.setWeight(weight + learningRate * gradientValues[index] * n.output());
							}
						}
					}

					// error terms of the first hidden layer, used for the input weights
					int prop = 0;
					// Layer 0's terms go into a copy so that gradientValues, which still holds
					// layer 1's terms from the loop's last pass, is read unchanged.
					double[] firstLayerGradient = gradientValues.clone();
					for (Neuron n : (ArrayList<Neuron>) layers.get(0)) {
						double intermediate = n.output() * (1.0D - n.output());
						double sum = 0.0D;
						for (Connection connection : (ArrayList<Connection>) n.connections()) {
							// With one hidden layer the loop above never ran, gradientValues is
							// all zeros, and layer 0 feeds the outputs directly.
							if (layers.size() == 1) {
								sum += outputGradient[(Integer) outputIndex.get(connection.target())] * connection.weight();
								continue;
							}
							sum += gradientValues[(Integer) ((HashMap) layerIndexes.get(1)).get(connection.target())] * connection.weight();
						}
						firstLayerGradient[prop] = intermediate * sum;
						prop++;
					}

					for (Neuron n : (ArrayList<Neuron>) inputs) {
						for (Connection connection : (ArrayList<Connection>) n.connections()) {
							double weight = connection.weight();
							int index = (Integer) ((HashMap) layerIndexes.get(0)).get(connection.target());
							// n.net() equals the input value, as an input neuron is linear and
							// fires on its single receive.
							connection.setWeight(weight + learningRate * firstLayerGradient[index] * n.net());
						}
					}

					// Row error is the Euclidean norm of the output errors; each pass keeps its
					// largest row error.
					double rowError = Math.sqrt(networkError);
					if (rowError > maxError) {
						maxError = rowError;
					}
				}

				if (maxError < 0.01D) {
					break;
				}

				// The first pass's error becomes the fixed reference of the progress scale.
				if (bestResult < 0.0D) {
					bestResult = maxError;
				} else {
					// Level measures how far the error has fallen from the reference toward 0.01;
					// e.g. reference 0.51 and maxError 0.26 give 100 - 100 * 0.25 / 0.5 = 50. An
					// error above the reference gives a negative level.
					int level = (int) (100.0D - 100.0D * (maxError - 0.01D) / (bestResult - 0.01D));
					// On a higher level the sub-step climbs by 5 every 20 ms and ends at 99 (e.g.
					// from 10: 10 - 1 + 18 * 5), then percentage jumps to level * 100 with
					// sub-step 0.
					if (lastLevel < level) {
						percentage--;

						for (int i = lastPercentage; i < 100; i += 5) {
							percentage += 5;
							Thread.sleep(20L);
						}

						percentage = level * 100;
						continue;
					}

					// Without a new level each pass adds 5 to the sub-step; from 0, the pass that
					// finds 95 stops training, the twentieth such pass in a row.
					if (lastPercentage + 5 >= 100) {
						break;
					}

					percentage += 5;
				}
			}

			// From result * 100 + 99 the loop below adds 100 every 10 ms up to 10099; e.g. result
			// 60 gives 6099 plus 40 steps.
			result = percentage / 100;

			percentage = result * 100 + 99;

			for (int i = result; i < 100; i++) {
				percentage += 100;
				Thread.sleep(10L);
			}
			return result;
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Restores the interrupt flag that catching InterruptedException cleared, so callers
			// can still see it.
			Thread.currentThread().interrupt();
		}

		return result;
	}

	public void ResetParams() {
		// Clears progress so the next BuildModel starts its level scale from 0.
		percentage = 0;
	}

	public int Percentage() {
		return percentage;
	}

	/**
	 * Writes a header line, then one line per neuron listing the weights of its outgoing links:
	 * last hidden layer, earlier hidden layers from last to first, then inputs, the order the file
	 * constructor reads. Each line, header included, passes through cryptography.Process when one
	 * is given.
	 */
	public void SaveModel(String filePath, ICryptography cryptography) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		try (FileWriter myFile = new FileWriter(filePath)) {
			int layerCount = layers.size();
			int inputCount = inputs.size();
			int hiddenCount = layerCount > 0 ? ((ArrayList) layers.get(0)).size() : 0;
			int outputCount = outputs.size();

			String buffer = "";
			buffer = buffer + String.format("%d,", inputCount);
			buffer = buffer + String.format("%d,", hiddenCount);
			buffer = buffer + String.format("%d,", outputCount);
			buffer = buffer + String.format("%d,", layerCount);
			// Locale.ROOT keeps '.' as the decimal point, which Double.valueOf expects when
			// loading; %f rounds to six decimals, e.g. 0.12345678 is saved as 0.123457.
			buffer = buffer + String.format(Locale.ROOT, "%f,", learningRate);
			if (cryptography != null) {
				buffer = cryptography.Process(buffer);
			}

			myFile.write(buffer + "\n");

			for (Neuron n : (ArrayList<Neuron>) layers.get(layers.size() - 1)) {
				buffer = "";
				for (Connection connection : (ArrayList<Connection>) n.connections()) {
					buffer = buffer + String.format(Locale.ROOT, "%f,", connection.weight());
				}

				if (cryptography != null) {
					buffer = cryptography.Process(buffer);
				}

				myFile.write(buffer + "\n");
			}

			for (int index = layers.size() - 1; index > 0; index--) {
				for (Neuron n : (ArrayList<Neuron>) layers.get(index - 1)) {
					buffer = "";
					for (Connection connection : (ArrayList<Connection>) n.connections()) {
						buffer = buffer + String.format(Locale.ROOT, "%f,", connection.weight());
					}

					if (cryptography != null) {
						buffer = cryptography.Process(buffer);
					}

					myFile.write(buffer + "\n");
				}
			}

			for (Neuron n : (ArrayList<Neuron>) inputs) {
				buffer = "";
				for (Connection connection : (ArrayList<Connection>) n.connections()) {
					buffer = buffer + String.format(Locale.ROOT, "%f,", connection.weight());
				}

				if (cryptography != null) {
					buffer = cryptography.Process(buffer);
				}

				myFile.write(buffer + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * Runs one forward pass and copies the output neurons' values; input must hold one value per
	 * input neuron, and the result has one value per output neuron.
	 */
	public double[] Detect(double[] input) {
		for (int i = 0; i < input.length; ++i) {
			((Neuron) inputs.get(i)).receive(input[i]);
		}

		double[] result = new double[outputs.size()];

		for (int i = 0; i < result.length; ++i) {
			result[i] = ((Neuron) outputs.get(i)).output();
		}

		return result;
	}

	public interface ICryptography {
		/**
		 * Per-line transform used when saving and loading; the instance given when loading must
		 * invert the one used when saving.
		 */
		String Process(String text) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;
	}

	/**
	 * Sums pushed values and fires to its targets once all expected values have arrived; input
	 * neurons are linear, hidden and output neurons sigmoid.
	 */
	private final class Neuron {
		private boolean isSigmoid;
		private int receivedCount;
		private int expectedCount;
		private double net;
		private double output;
		private double accumulated;
		private ArrayList connections;

		public Neuron(boolean isSigmoid) {
			receivedCount = 0;
			expectedCount = 0;
			net = 0.0D;
			output = 0.0D;
			this.isSigmoid = isSigmoid;
			connections = new ArrayList();
		}

		public final void connectTo(Neuron node, double weight) {
			Connection connection = new Connection(node, weight);
			connections.add(connection);
			// Counting incoming links here is how receive knows when all values for one pass have
			// arrived.
			node.expectedCount++;
		}

		public final double net() {
			return net;
		}

		public final double output() {
			return output;
		}

		// fires once every incoming connection has delivered its value
		public final void receive(double value) {
			// An input neuron has no incoming links, so expectedCount is 0 and it fires on every
			// call.
			receivedCount++;
			accumulated += value;
			if (receivedCount >= expectedCount) {
				net = accumulated;
				// Logistic sigmoid 1 / (1 + e^-x); e.g. x = 0 gives 0.5.
				output = isSigmoid ? 1.0D / (1.0D + Math.pow(Math.E, -accumulated)) : accumulated;
				for (Connection connection : (ArrayList<Connection>) connections) {
					connection.target().receive(output * connection.weight());
				}

				// Clearing the sum and count readies the neuron for the next pass.
				accumulated = 0.0D;
				receivedCount = 0;
			}

		}

		public final ArrayList connections() {
			return connections;
		}
	}

	/**
	 * A weighted link held in its source neuron's list, pointing to its target.
	 */
	private final class Connection {
		private Neuron target;
		private double weight;

		public Connection(Neuron node, double weight) {
			target = node;
			this.weight = weight;
		}

		public final double weight() {
			return weight;
		}

		public final void setWeight(double value) {
			weight = value;
		}

		public final Neuron target() {
			return target;
		}
	}
}
