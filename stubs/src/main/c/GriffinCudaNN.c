/*
 * Stand-in for the GriffinCudaNN GPU library (tiny-cuda-nn on an NVIDIA device), which cannot be had here.
 * It implements the eight JNI functions of com.norsavia.models.cunnmodel.NativeTinyCudaNNModel on the CPU:
 * a dense network with the configured hidden layers, neurons and activations (tiny-cuda-nn names), L2 loss,
 * Adam steps at the configured learning rate on random batches of batch_size samples.
 * Weights JSON: {"n_input_dims":n,"n_output_dims":m,"params":[...]} (per layer: weights row-major, then biases);
 * the network's shape is read back from the "config" object Java embeds in it.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { A_NONE, A_RELU, A_LEAKYRELU, A_EXP, A_SINE, A_SIGMOID, A_SQUAREPLUS, A_SOFTPLUS, A_TANH };
static const char *ACT_NAMES[] = { "None", "ReLU", "LeakyReLU", "Exponential", "Sine", "Sigmoid", "Squareplus", "Softplus", "Tanh" };

typedef struct {
	int nIn, nOut, nLayers, *sizes, nParams, batch, act, outAct;
	double lr;
	float *p, *m, *v, *g;      /* parameters, Adam moments, gradient */
	float *X, *Y;              /* training data (NULL when not training) */
	int nSamples;
	long step;
	unsigned long long rng;
} Net;

static void throwEx(JNIEnv *env, const char *msg) {
	jclass c = (*env)->FindClass(env, "java/lang/Exception");
	if (c) (*env)->ThrowNew(env, c, msg);
}

static double rnd(Net *n) { /* uniform [0,1) */
	n->rng ^= n->rng << 13; n->rng ^= n->rng >> 7; n->rng ^= n->rng << 17;
	return (n->rng >> 11) * (1.0 / 9007199254740992.0);
}

/* Minimal JSON reading: the position after "key": (keys are unique in the texts this library reads). */
static const char *findKey(const char *json, const char *key) {
	char pat[64];
	snprintf(pat, sizeof pat, "\"%s\"", key);
	const char *s = strstr(json, pat);
	if (!s) return NULL;
	s += strlen(pat);
	while (*s == ' ' || *s == ':' || *s == '\t' || *s == '\n' || *s == '\r') s++;
	return s;
}

static int getNum(const char *json, const char *key, double *out) {
	const char *s = findKey(json, key);
	char *e;
	if (!s) return 0;
	*out = strtod(s, &e);
	return e != s;
}

static int getAct(const char *json, const char *key) {
	const char *s = findKey(json, key);
	if (!s || *s != '"') return -1;
	s++;
	for (int i = 0; i < (int) (sizeof ACT_NAMES / sizeof *ACT_NAMES); i++) {
		size_t l = strlen(ACT_NAMES[i]);
		if (strncmp(s, ACT_NAMES[i], l) == 0 && s[l] == '"') return i;
	}
	return -1;
}

static float act(int a, float z) {
	switch (a) {
	case A_RELU: return z > 0 ? z : 0;
	case A_LEAKYRELU: return z > 0 ? z : 0.01f * z;
	case A_EXP: return expf(z);
	case A_SINE: return sinf(z);
	case A_SIGMOID: return 1.0f / (1.0f + expf(-z));
	case A_SQUAREPLUS: return 0.5f * (z + sqrtf(z * z + 4.0f));
	case A_SOFTPLUS: return z > 20 ? z : log1pf(expf(z));
	case A_TANH: return tanhf(z);
	default: return z;
	}
}

static float dact(int a, float z) {
	switch (a) {
	case A_RELU: return z > 0 ? 1 : 0;
	case A_LEAKYRELU: return z > 0 ? 1 : 0.01f;
	case A_EXP: return expf(z);
	case A_SINE: return cosf(z);
	case A_SOFTPLUS:
	case A_SIGMOID: { float s = 1.0f / (1.0f + expf(-z)); return a == A_SIGMOID ? s * (1 - s) : s; }
	case A_SQUAREPLUS: return 0.5f * (1.0f + z / sqrtf(z * z + 4.0f));
	case A_TANH: { float t = tanhf(z); return 1 - t * t; }
	default: return 1;
	}
}

static void freeTraining(Net *n) {
	free(n->m); free(n->v); free(n->g); free(n->X); free(n->Y);
	n->m = n->v = n->g = n->X = n->Y = NULL;
	n->nSamples = 0;
}

static void freeNet(Net *n) {
	if (!n) return;
	freeTraining(n);
	free(n->sizes); free(n->p); free(n);
}

/* Builds the network from the config JSON (also accepted inside the weights JSON); NULL + exception on error. */
static Net *newNet(JNIEnv *env, int nIn, int nOut, const char *cfg) {
	double layers, neurons, lr, batch;
	if (nIn <= 0 || nOut <= 0) { throwEx(env, "GriffinCudaNN: input and output sizes must be positive"); return NULL; }
	if (!getNum(cfg, "n_hidden_layers", &layers) || !getNum(cfg, "n_neurons", &neurons) || layers < 0 || neurons < 1) {
		throwEx(env, "GriffinCudaNN: network n_hidden_layers/n_neurons missing or invalid"); return NULL;
	}
	if (!getNum(cfg, "learning_rate", &lr) || !getNum(cfg, "batch_size", &batch) || lr <= 0 || batch < 1) {
		throwEx(env, "GriffinCudaNN: optimizer learning_rate/batch_size missing or invalid"); return NULL;
	}
	Net *n = calloc(1, sizeof(Net));
	n->act = getAct(cfg, "activation");
	n->outAct = getAct(cfg, "output_activation");
	if (n->act < 0 || n->outAct < 0) { free(n); throwEx(env, "GriffinCudaNN: unknown activation"); return NULL; }
	n->nIn = nIn; n->nOut = nOut; n->lr = lr; n->batch = (int) batch;
	n->nLayers = (int) layers + 1;
	n->sizes = malloc((n->nLayers + 1) * sizeof(int));
	n->sizes[0] = nIn;
	for (int l = 1; l < n->nLayers; l++) n->sizes[l] = (int) neurons;
	n->sizes[n->nLayers] = nOut;
	for (int l = 0; l < n->nLayers; l++) n->nParams += (n->sizes[l] + 1) * n->sizes[l + 1];
	n->p = calloc(n->nParams, sizeof(float));
	n->rng = 1337;
	float *w = n->p;
	for (int l = 0; l < n->nLayers; l++) { /* uniform Xavier weights, zero biases */
		int cnt = n->sizes[l] * n->sizes[l + 1];
		double r = sqrt(6.0 / (n->sizes[l] + n->sizes[l + 1]));
		for (int i = 0; i < cnt; i++) w[i] = (float) ((2 * rnd(n) - 1) * r);
		w += cnt + n->sizes[l + 1];
	}
	return n;
}

/* One sample forward; z/a hold each layer's pre-activations and activations (a[0..nIn) = x). */
static void forward(Net *n, const float *x, float *z, float *a) {
	const float *w = n->p;
	int off = 0;
	memcpy(a, x, n->nIn * sizeof(float));
	for (int l = 0; l < n->nLayers; l++) {
		int in = n->sizes[l], out = n->sizes[l + 1];
		const float *b = w + in * out;
		for (int j = 0; j < out; j++) {
			float s = b[j];
			for (int i = 0; i < in; i++) s += w[j * in + i] * a[off + i];
			z[off + in + j] = s;
			a[off + in + j] = act(l == n->nLayers - 1 ? n->outAct : n->act, s);
		}
		w = b + out;
		off += in;
	}
}

/* One Adam step on a random batch; returns the batch's mean squared error. */
static double trainStep(Net *n, float *z, float *a, float *d) {
	int tot = 0;
	for (int l = 0; l <= n->nLayers; l++) tot += n->sizes[l];
	int outOff = tot - n->nOut;
	double loss = 0;
	memset(n->g, 0, n->nParams * sizeof(float));
	for (int s = 0; s < n->batch; s++) {
		int k = (int) (rnd(n) * n->nSamples);
		forward(n, n->X + (size_t) k * n->nIn, z, a);
		const float *y = n->Y + (size_t) k * n->nOut;
		for (int j = 0; j < n->nOut; j++) {
			float e = a[outOff + j] - y[j];
			loss += e * e;
			d[outOff + j] = 2.0f * e / (n->batch * n->nOut) * dact(n->outAct, z[outOff + j]);
		}
		/* back-propagate layer by layer, from the last */
		int woff = n->nParams, aoff = outOff;
		for (int l = n->nLayers - 1; l >= 0; l--) {
			int in = n->sizes[l], out = n->sizes[l + 1], prev = aoff - in;
			woff -= (in + 1) * out;
			float *gw = n->g + woff, *gb = gw + in * out;
			const float *w = n->p + woff;
			for (int j = 0; j < out; j++) {
				float dj = d[aoff + j];
				gb[j] += dj;
				for (int i = 0; i < in; i++) gw[j * in + i] += dj * a[prev + i];
			}
			if (l > 0) {
				for (int i = 0; i < in; i++) {
					float s = 0;
					for (int j = 0; j < out; j++) s += w[j * in + i] * d[aoff + j];
					d[prev + i] = s * dact(n->act, z[prev + i]);
				}
			}
			aoff = prev;
		}
	}
	n->step++;
	double c1 = 1 - pow(0.9, n->step), c2 = 1 - pow(0.99, n->step);
	for (int i = 0; i < n->nParams; i++) {
		n->m[i] = 0.9f * n->m[i] + 0.1f * n->g[i];
		n->v[i] = 0.99f * n->v[i] + 0.01f * n->g[i] * n->g[i];
		n->p[i] -= (float) (n->lr * (n->m[i] / c1) / (sqrt(n->v[i] / c2) + 1e-8));
	}
	return loss / ((double) n->batch * n->nOut);
}

static char *jstr(JNIEnv *env, jstring s) {
	if (!s) return NULL;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_norsavia_models_cunnmodel_NativeTinyCudaNNModel_##name
#define NET ((Net *) (intptr_t) handle)

FN(jlong, createModel)(JNIEnv *env, jclass cls, jint numInputs, jint numOutputs, jstring cfgJson) {
	char *cfg = jstr(env, cfgJson);
	if (!cfg) { throwEx(env, "GriffinCudaNN: config is null"); return 0; }
	Net *n = newNet(env, numInputs, numOutputs, cfg);
	free(cfg);
	return (jlong) (intptr_t) n;
}

FN(void, initalizeTraining)(JNIEnv *env, jclass cls, jlong handle, jfloatArray inputs, jfloatArray outputs, jint numSamples) {
	Net *n = NET;
	if (!inputs || !outputs || numSamples <= 0
			|| (*env)->GetArrayLength(env, inputs) != (jsize) numSamples * n->nIn
			|| (*env)->GetArrayLength(env, outputs) != (jsize) numSamples * n->nOut) {
		throwEx(env, "GriffinCudaNN: training data size does not match the number of samples"); return;
	}
	freeTraining(n);
	n->nSamples = numSamples;
	n->X = malloc((size_t) numSamples * n->nIn * sizeof(float));
	n->Y = malloc((size_t) numSamples * n->nOut * sizeof(float));
	(*env)->GetFloatArrayRegion(env, inputs, 0, numSamples * n->nIn, n->X);
	(*env)->GetFloatArrayRegion(env, outputs, 0, numSamples * n->nOut, n->Y);
	n->m = calloc(n->nParams, sizeof(float));
	n->v = calloc(n->nParams, sizeof(float));
	n->g = calloc(n->nParams, sizeof(float));
	n->step = 0;
}

FN(jfloat, trainingSteps)(JNIEnv *env, jclass cls, jlong handle, jint numSteps) {
	Net *n = NET;
	if (!n->X) { throwEx(env, "GriffinCudaNN: training not initialized"); return 0; }
	int tot = 0;
	for (int l = 0; l <= n->nLayers; l++) tot += n->sizes[l];
	float *buf = malloc(3 * (size_t) tot * sizeof(float));
	double loss = 0;
	for (int i = 0; i < numSteps; i++) loss += trainStep(n, buf, buf + tot, buf + 2 * tot);
	free(buf);
	return (jfloat) (numSteps > 0 ? loss / numSteps : 0);
}

FN(void, completeTraining)(JNIEnv *env, jclass cls, jlong handle) {
	freeTraining(NET);
}

FN(jstring, modelWeights)(JNIEnv *env, jclass cls, jlong handle) {
	Net *n = NET;
	size_t cap = 80 + (size_t) n->nParams * 18, len;
	char *s = malloc(cap);
	len = snprintf(s, cap, "{\"n_input_dims\":%d,\"n_output_dims\":%d,\"params\":[", n->nIn, n->nOut);
	for (int i = 0; i < n->nParams; i++) len += snprintf(s + len, cap - len, i ? ",%.9g" : "%.9g", n->p[i]);
	snprintf(s + len, cap - len, "]}");
	jstring r = (*env)->NewStringUTF(env, s);
	free(s);
	return r;
}

FN(jlong, deserializeModel)(JNIEnv *env, jclass cls, jstring weightsJson) {
	char *js = jstr(env, weightsJson);
	double nIn, nOut;
	if (!js) { throwEx(env, "GriffinCudaNN: weights are null"); return 0; }
	if (!getNum(js, "n_input_dims", &nIn) || !getNum(js, "n_output_dims", &nOut)) {
		free(js); throwEx(env, "GriffinCudaNN: weights lack n_input_dims/n_output_dims"); return 0;
	}
	Net *n = newNet(env, (int) nIn, (int) nOut, js);
	const char *s = n ? findKey(js, "params") : NULL;
	int i = 0;
	if (n && s && *s == '[') {
		for (s++; i < n->nParams; i++) {
			char *e;
			while (*s == ' ' || *s == ',' || *s == '\n') s++;
			n->p[i] = strtof(s, &e);
			if (e == s) break;
			s = e;
		}
		while (*s == ' ' || *s == '\n') s++;
	}
	if (n && (i != n->nParams || *s != ']')) {
		freeNet(n); n = NULL;
		throwEx(env, "GriffinCudaNN: weights do not match the configured network");
	}
	free(js);
	return (jlong) (intptr_t) n;
}

FN(jfloatArray, consultModel)(JNIEnv *env, jclass cls, jlong handle, jfloatArray input) {
	Net *n = NET;
	jsize len = input ? (*env)->GetArrayLength(env, input) : 0;
	if (len == 0 || len % n->nIn != 0) { throwEx(env, "GriffinCudaNN: input size is not a multiple of the input dimension"); return NULL; }
	int rows = len / n->nIn, tot = 0;
	for (int l = 0; l <= n->nLayers; l++) tot += n->sizes[l];
	float *x = malloc(len * sizeof(float)), *y = malloc((size_t) rows * n->nOut * sizeof(float));
	float *buf = malloc(2 * (size_t) tot * sizeof(float));
	(*env)->GetFloatArrayRegion(env, input, 0, len, x);
	for (int r = 0; r < rows; r++) {
		forward(n, x + (size_t) r * n->nIn, buf, buf + tot);
		memcpy(y + (size_t) r * n->nOut, buf + 2 * tot - n->nOut, n->nOut * sizeof(float));
	}
	jfloatArray out = (*env)->NewFloatArray(env, rows * n->nOut);
	if (out) (*env)->SetFloatArrayRegion(env, out, 0, rows * n->nOut, y);
	free(x); free(y); free(buf);
	return out;
}

FN(void, destroyModel)(JNIEnv *env, jclass cls, jlong handle) {
	freeNet(NET);
}
