/* FFT for ResultsData: window table set by initFFT, spectrum by runFFT.
 * runFFT keeps its scratch on the heap per call, so worker threads may call it at once. */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

static double *win = NULL;
static int winN = 0;
static double winSum = 0;

/* cosine-sum coefficients, in ResultsData.windowNames order (1, 9 and 10 are computed apart) */
static const double cosSum[9][5] = {
	{ 1 }, { 0 }, { 0.5, 0.5 }, { 0.54, 0.46 }, { 0.42, 0.5, 0.08 },
	{ 0.355768, 0.487396, 0.144232, 0.012604 },
	{ 0.3635819, 0.4891775, 0.1365995, 0.0106411 },
	{ 0.35875, 0.48829, 0.14128, 0.01168 },
	{ 0.21557895, 0.41663158, 0.277263158, 0.083578947, 0.006947368 }
};

static double besselI0(double x)
{
	double sum = 1, term = 1;
	for (int k = 1; term > 1e-12 * sum; k++) {
		term *= (x / (2 * k)) * (x / (2 * k));
		sum += term;
	}
	return sum;
}

JNIEXPORT void JNICALL Java_eu_draveto_wespice_ResultsData_initFFT(JNIEnv *env, jobject obj, jint n, jint window)
{
	double *w = malloc(n * sizeof(double));
	double sum = 0;
	for (int i = 0; i < n; i++) {
		double x = n > 1 ? 2.0 * i / (n - 1) - 1 : 0;   /* -1 .. 1 across the record */
		if (window == 1)
			w[i] = 1 - fabs(x);
		else if (window == 9)
			w[i] = exp(-0.5 * (2.5 * x) * (2.5 * x));
		else if (window == 10)
			w[i] = besselI0(M_PI * 3 * sqrt(1 - x * x)) / besselI0(M_PI * 3);
		else {
			const double *a = cosSum[window >= 0 && window < 9 ? window : 0];
			w[i] = 0;
			for (int k = 0; k < 5; k++)
				w[i] += (k & 1 ? -a[k] : a[k]) * cos(k * M_PI * (x + 1));
		}
		sum += w[i];
	}
	free(win);
	win = w;
	winN = n;
	winSum = sum;
}

JNIEXPORT void JNICALL Java_eu_draveto_wespice_ResultsData_runFFT(JNIEnv *env, jobject obj, jdoubleArray data, jdoubleArray result)
{
	int n = winN;
	if (win == NULL || (*env)->GetArrayLength(env, data) < n) return;
	double *re = malloc(2 * n * sizeof(double)), *im = re + n;
	double *in = (*env)->GetDoubleArrayElements(env, data, NULL);
	for (int i = 0, j = 0; i < n; i++) {   /* windowed samples in bit-reversed order */
		re[j] = in[i] * win[i];
		im[j] = 0;
		int bit = n >> 1;
		for (; j & bit; bit >>= 1) j ^= bit;
		j |= bit;
	}
	(*env)->ReleaseDoubleArrayElements(env, data, in, JNI_ABORT);
	for (int len = 2; len <= n; len <<= 1) {
		for (int k = 0; k < len / 2; k++) {
			double wr = cos(-2 * M_PI * k / len), wi = sin(-2 * M_PI * k / len);
			for (int i = k; i < n; i += len) {
				int m = i + len / 2;
				double tr = re[m] * wr - im[m] * wi, ti = re[m] * wi + im[m] * wr;
				re[m] = re[i] - tr; im[m] = im[i] - ti;
				re[i] += tr; im[i] += ti;
			}
		}
	}
	int bins = (*env)->GetArrayLength(env, result);
	if (bins > n / 2) bins = n / 2;
	double *out = (*env)->GetDoubleArrayElements(env, result, NULL);
	for (int k = 0; k < bins; k++)
		out[k] = sqrt(re[k] * re[k] + im[k] * im[k]) / winSum * (k ? 2 : 1);
	(*env)->ReleaseDoubleArrayElements(env, result, out, 0);
	free(re);
}
