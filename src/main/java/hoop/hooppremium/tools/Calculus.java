package hoop.hooppremium.tools;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Class for performing statistical calculations and operations on arrays.
 * Includes Java versions of the findpeaks and filtfilt routines.
 */
public class Calculus {

    /**
     * Holds the previous call's six channel means for each side. All the transfer-function methods
     * share these two arrays, so a call for one movement on a side uses the means from the last
     * call of any movement on that side.
     */
    private static float maximum = 1;
    private static float[] previous_means_L = {0,0,0,0,0,0};
    private static float[] previous_means_R = {0,0,0,0,0,0};


    /**
     * Returns 0 for an empty array. Each sample is scaled by 1/n before it is added, e.g. [2,4]
     * gives 2*0.5 + 4*0.5 = 3.
     */
    public static float getMean(float[] array){
        if (array.length==0) return 0;

        float weight = 1f/array.length;
        float mean = 0;

        for (float valor : array) {
            mean += valor*weight;
        }
        return mean;
    }

    // Linear model over the current and the previous channel means of the left or right side.
    private static float getTransferFunction(ArrayList<float[]> mean_array,float[] backward,float[] forward, boolean left){

        // One mean per channel, from entries 0 to 5. An empty channel contributes a mean of 0.
        float[] current_means = {getMean(mean_array.get(0)),getMean(mean_array.get(1)),getMean(mean_array.get(2)),getMean(mean_array.get(3)),getMean(mean_array.get(4)),getMean(mean_array.get(5))};
        float model_output = 0;

        if (left) {

            // On the first call for a side the previous means are all zero, so only the current
            // term counts.
            for (int channel=0; channel<backward.length;channel++)
                model_output += (current_means[channel] * backward[channel] + previous_means_L[channel]*forward[channel]);

            // Stored after the output is computed, so the next call on this side reads these as
            // its previous means. A new array is built on every call, so the stored one is never
            // changed afterwards.
            previous_means_L = current_means;
        }
        else {
            for (int channel=0; channel<backward.length;channel++)
                model_output += current_means[channel] * backward[channel] + previous_means_R[channel]*forward[channel];

            previous_means_R = current_means;
        }

        return model_output;
    }

    /**
     * The same coefficients serve both sides. The flag still chooses which side's previous means
     * are read and replaced.
     */
    public static float getFrontalTransferFunction(ArrayList<float[]> mean_array, boolean left){
        float[] coefs_forward = {2.056199f, -2.165085f, 3.6990833f, -0.44834045f, 1.520623f, 2.2006373f} ;float[] coefs_backward = {-2.0184848f, 1.963516f, -2.6955247f, -0.6800374f, -1.3072478f, -2.0539865f} ;
        // By argument position, coefs_forward weights the current means and coefs_backward weights
        // the previous means.
        return getTransferFunction(mean_array,coefs_forward,coefs_backward,left);
    }

    public static float getLateralTransferFunction(ArrayList<float[]> mean_array, boolean left){
        float[] coefs_forward = {-1.8937355f, 0.60719997f, -0.07812933f, -0.7820918f, 0.21151572f, 9.162762f};float[] coefs_backward = {1.4860184f, -0.7394167f, 1.0089908f, -0.6718262f, -0.20685048f, -9.125161f};
        return getTransferFunction(mean_array,coefs_forward,coefs_backward,left);
    }

    public static float getDiagonalTransferFunction(ArrayList<float[]> mean_array, boolean left){
        // Unlike the frontal and lateral models, each side has its own coefficient set.
        if (left) {
            float[] coefs_forward = {-0.8913966f, 1.1853553f, 0.4561586f, 0.00021841448f, 0.008094802f, -0.0058482685f};float[] coefs_backward = {0.06740687f, -1.8454757f, 0.06465494f, -0.0023934091f, -0.005921632f, 0.0014316131f};
            return getTransferFunction(mean_array,coefs_forward,coefs_backward,left);}
        else{
            float[] coefs_forward = {2.0197353f, 0.021060558f, -0.024464235f, -0.008831336f, -0.00942782f, -0.010954553f};float[] coefs_backward = {-0.9513304f, -0.65818465f, 0.29570466f, 0.0073360815f, 0.009227562f, 0.013895399f};
            return getTransferFunction(mean_array,coefs_forward,coefs_backward,left);}
    }

    public static float getWristTwistTransferFunction(ArrayList<float[]> mean_array, boolean left){
        if (left) {
            float[] coefs_forward = {-2.0499613f, -5.680177f, -3.538937f, 8.798681f, 1.1502782f, 7.140563f};float[] coefs_backward = {2.3911746f, 6.453708f, 4.4864817f, -8.480066f, -1.0015452f, 0.31410298f};
            return getTransferFunction(mean_array,coefs_forward,coefs_backward,left);}
        else{
            float[] coefs_forward = {-2.116265f, 2.3757608f, 2.563982f, 38.830612f, 6.117227f, 45.553654f};float[] coefs_backward = {1.1846114f, -1.5173359f, -1.8545226f, -32.959656f, -7.3462257f, -53.659973f};
            return getTransferFunction(mean_array,coefs_forward,coefs_backward,left);}
    }

    public static float getFootSitTransferFunction(ArrayList<float[]> mean_array, boolean left){
        if (left) {
            float[] coefs_forward = {-1.7831485f, 4.823931f, -2.0105417f, -2.5550117f, 2.2825646f, 7.5126452f};float[] coefs_backward = {0.6769783f, -4.9825907f, 2.048971f, 1.1119336f, -2.2509906f, -9.126824f};
            return getTransferFunction(mean_array,coefs_forward,coefs_backward,left);}
        else{
            float[] coefs_forward = {1.9478273f, 4.0237527f, 2.2023687f, 7.2276006f, -1.7089635f, -6.2686152f};float[] coefs_backward = {-0.78237486f, -4.0651374f, -1.9821445f, -7.2165647f, 1.1610487f, 7.678596f};
            return getTransferFunction(mean_array,coefs_forward,coefs_backward,left);}
    }

    public static float getFootSwingTransferFunction(ArrayList<float[]> mean_array, boolean left){
        if (left) {
            float[] coefs_forward = {1.7706586f, 2.1167464f, 1.1457243f, 23.375586f, 12.958975f, 63.316956f};float[] coefs_backward = {-3.7414963f, -2.0194218f, -1.6845907f, -21.623327f, -12.925482f, -64.77548f};
            return getTransferFunction(mean_array,coefs_forward,coefs_backward,left);}
        else{
            float[] coefs_forward = {-2.0843322f, 2.80745f, 0.93766445f, 103.95409f, -18.535017f, -83.27344f};float[] coefs_backward = {4.287044f, -2.603833f, -1.0475761f, -104.57289f, 17.293888f, 85.41505f};
            return getTransferFunction(mean_array,coefs_forward,coefs_backward,left);}
    }

    /**
     * Returns the maximum value in an array.
     * @param numArray
     * @return The maximum value in the array.
     */
    public static float getMaxValue(float[] numArray) {
        // Throws ArrayIndexOutOfBoundsException on an empty array. A NaN never replaces the
        // running maximum, because comparisons with NaN are false.
        float max = numArray[0];
        for (int i = 0; i < numArray.length; i++) {
            if (numArray[i] > max)
                max = numArray[i];
        }
        return max;
    }

    /**
     * Returns the minimum value in an array.
     * @param numArray
     * @return The minimum value in the array.
     */
    private static float getMinValue(float[] numArray) {
        float min = numArray[0];

        for (int i = 0; i < numArray.length; i++) {
            if (numArray[i] < min)
                min = numArray[i];
        }

        return min;
    }

    /**
     * Returns the sum of an array of numbers.
     * @param numArray
     * @return The sum of the array.
     */
    public static float getSum(float[] numArray) {
        float sum = 0;
        for (int i = 0; i < numArray.length; i++)
            sum += numArray[i];
        return sum;
    }

    /**
     * Returns the variance of an array of numbers.
     * @param numArray
     * @return The variance of the array.
     */
    private static float getVariance(float[] numArray) {
        // Population variance, dividing by n. For example [1,3] has mean 2, squared deviations
        // 1+1, and 2/2 = 1.
        if (numArray.length==0) return 0;

        float mean = getMean(numArray);
        float standardDeviation = 0;

        for (float valor : numArray)
            standardDeviation += (valor - mean)*(valor - mean);
        if (numArray.length != 0) standardDeviation /=numArray.length;
        return standardDeviation;
    }

    /**
     * Returns the standard deviation of an array of numbers.
     * @param numArray
     * @return The standard deviation of the array.
     */
    private static float getStdDev(float[] numArray){ return (float) Math.sqrt(getVariance(numArray));}

    /**
     * Returns the index of a given value in an array.
     * @param numArray
     * @param value
     * @return The index of the value or -1 if the value is not found.
     */
    private static int getIndex(float[] numArray, float value){
        // Uses exact float equality and returns the first match. NaN never matches, so it gives
        // -1.
        for (int i=0;i<numArray.length;i++){
            if (numArray[i]==value) return i;}
        return -1;
    }

    /**
     * Returns the index just before the first value in an array that is greater than a given value.
     * @param numArray
     * @param value
     * @return The index preceding the first value in the array greater than the given value, or -1 if no value is found.
     */
    public static int getCloseIndex(float[] numArray, float value){
        // Returns -1 both when the first element already exceeds the value and when none does. For
        // example [0,1,2] with value 0.5 returns 0.
        for (int i=0;i<numArray.length;i++){
            if (numArray[i]>value) return i-1;}
        return -1;
    }

    /**
     * Returns true if all values in an array are greater than or equal to zero, false otherwise.
     * @param numArray
     * @return True if all values are positive, false otherwise.
     */
    private static boolean  isAllPositive(float[] numArray){
        // An empty array gives true, and zeros count as positive.
        for (float valor : numArray)
            if (valor < 0) return false;

        return true;
    }
    /**
     * Returns true if all values in an array are less than or equal to zero, false otherwise.
     * @param numArray
     * @return True if all values are negative, false otherwise.
     */
    private static boolean  isAllNegative(float[] numArray){
        // An empty array gives true, and zeros count as negative.
        for (float valor : numArray)
            if (valor > 0) return false;

        return true;
    }

    /**
     * Returns the difference between two arrays of the same length element-wise.
     * @param x1
     * @param x2
     * @return The difference between the two arrays.
     */
    private static float[] arrayDifference(float[] x1, float[] x2){

        float[] result = new float[x1.length];

        if (x1.length==x2.length){
            for (int i=0; i<x1.length;i++)
                result[i]=x1[i]-x2[i];}
        else{
            Exception error = new Exception("Arrays dimension mismatch");

        }
        return result;
    }

    /**
     * Returns the concatenation of two arrays.
     * @param a
     * @param b
     * @return The concatenation of the two arrays.
     */
    public static float[] arrayConcatenate(float[] a, float[] b) {
        // The elements of a come first, then those of b. For example [1,2] and [3] give [1,2,3].
        float[] c = new float[a.length + b.length];
        for (int i=0;i<a.length;i++) c[i] = a[i];
        for (int i=0;i<b.length;i++) c[i+a.length] = b[i];
        return c;
    }
    public static int[] arrayConcatenate(int[] a, int[] b) {
        int[] c = new int[a.length + b.length];
        for (int i=0;i<a.length;i++) c[i] = a[i];
        for (int i=0;i<b.length;i++) c[i+a.length] = b[i];
        return c;
    }

    /**
     *
     * Returns the cumulative sum of an array.
     * @param num_array
     * @return The cumulative sum of the array.
     */
    // [1,2,3] -> [1,3,6]
    private static float[] arrayCumSum(float[] num_array){
        float[] result = new float[num_array.length];
        float running_sum=0;
        for (int i=0;i<num_array.length;i++){
            running_sum += num_array[i];
            result[i] = running_sum;
        }
        return result;
    }

    /**
     * Returns a new array which is the reverse of the input array.
     *
     * @param num_array The input array.
     *
     * @return The reversed array.
     */
    private static float[] arrayReverse(float[] num_array){

        // Builds a new array and leaves the input unchanged.
        float[] result = new float[num_array.length];

        if (num_array.length%2==0){
            for (int i=0;i<num_array.length/2;i++){
                result[i] = num_array[num_array.length-i-1];
                result[num_array.length-i-1]=num_array[i];
            }
        }
        else {
            for (int i=0;i<num_array.length/2;i++){
                result[i] = num_array[num_array.length-i-1];
                result[num_array.length-i-1]=num_array[i];
            }
            // For odd lengths the middle element stays in place, e.g. index 1 of [1,2,3].
            result[num_array.length/2]=num_array[num_array.length/2];
        }
        return result;
    }

    /**
     * Returns a new array which is a copy of a subset of the input array.
     *
     * @param x The input array.
     * @param from_index The index in the input array to start copying from.
     * @param range_length The number of elements to be copied from the input array.
     *
     * @return The new array containing the copied elements of the input array.
     */
    public static float[] arraySubCopy(float[]x, int from_index, int range_length){
        // Throws if from_index + range_length exceeds x.length, or if range_length is negative.
        float[] result = new float[range_length];
        for (int i=0; i<range_length;i++)
            result[i] = x[from_index+i];

        return result;
    }

    /**
     * Returns a new array which is a copy of a subset of the input array.
     *
     * @param x The input array.
     * @param from_index The index in the input array to start copying from.
     * @param range_length The number of elements to be copied from the input array.

     *
     * @return The new array containing the copied elements of the input array.
     */
    public static int[] arraySubCopy(int[]x, int from_index, int range_length){
        int[] result = new int[range_length];
        for (int i=0; i<range_length;i++)
            result[i] = x[from_index+i];

        return result;
    }

    /**
     * Finds peaks in an array of data.
     *
     * @param data The array of data.
     * @param range An integer representing the range of data to consider.
     * @param threshold An integer representing the minimum threshold value required for considering a data point a peak.
     *
     * @return True if the maximum of the data is an inner point above the threshold, false otherwise.
     */
    public static boolean findpeaks(float[] data,int range,int threshold){

        // Two copies shifted by one sample give the differences data[i+1]-data[i], e.g. [1,3,2]
        // gives [2,-1]. data needs at least one element.
        float[] new_array= arraySubCopy(data,1,data.length-1);
        float[] old_array= arraySubCopy(data,0,data.length-1);

        float[] difference_array = arrayDifference(new_array,old_array);
        int[] peaks = new int[range];

        for (int i=0;i<peaks.length;i++) peaks[i]=0;

        // Skips data that never changes direction, including flat data.
        if (!isAllPositive(difference_array) && !isAllNegative(difference_array))
        {
            // If the maximum appears more than once, the first occurrence is used.
            int index = getIndex(data,getMaxValue(data));

            // MAYOR A TRHESHOLD PEAK!!!
            if (data[index]>threshold && index!=data.length-1 && index!=0){
                // index-1 must be below range, or this throws ArrayIndexOutOfBoundsException.
                peaks[index-1] = 1;
                return true;
            }
        }
        return false;
    }

    /**
     * Finds peaks in an array of data.
     * A peak is considered to be a local maximum within a range of three data points.
     *
     * @param data The array of data.
     * @param threshold The minimum value required for considering a data point a peak.
     *
     * @return An array of integers representing the indices of the peaks found in the data.
     */
    public static int[] findpeaks(float[]data, double threshold){
        ArrayList<Integer> list = new ArrayList<Integer>();
        int[] peaks;
        // Only strict interior maxima count, so plateau tops and endpoints are never found. Data
        // shorter than 3 gives no peaks. For example [0,2,1,3,0] with threshold 1 gives [1,3].
        for (int i=0;i<data.length-2;i++){

            if (data[i]<data[i+1] && data[i+1]>data[i+2] && data[i+1]>threshold)  list.add(i+1);
        }
        peaks = new int[list.size()];
        for (int i=0;i<list.size();i++) peaks[i] = list.get(i);

        return peaks;
    }

    /**
     * @param coefs_forward array of coefficients of the filter's transfer function numerator
     * @param coefs_backward array of coefficients of the filter's transfer function denominator
     * @param smoothed array of input data to be smoothed.
     * @param init_buffer initial buffers to use with the filter for the first iteration.
     */
    private static float[] filter(float[] coefs_forward,float[]coefs_backward,float[] smoothed,float[] init_buffer){

        float[] filterOut = new float[smoothed.length];

        // Works on copies so that the normalisation below leaves the caller's coefficients
        // untouched. Both copy loops run over a's length.
        float[] b = new float[coefs_forward.length];
        float[] a = new float[coefs_backward.length];

        for (int i=0;i<a.length;i++) {
            b[i] = coefs_forward[i];
            a[i] = coefs_backward[i];
        }

        // Needs coefficient arrays of equal length and one initial state fewer than there are
        // coefficients.
        if (b.length==a.length && b.length==init_buffer.length+1){

            // One extra trailing zero, so that the last state update reads 0 for
            // buffers[a.length-1].
            float[] buffers = arrayConcatenate(arraySubCopy(init_buffer,0,init_buffer.length),new float[1]);

            // Scales every coefficient so that a[0] becomes 1. An a[0] of 0 gives infinite
            // coefficients.
            float invert = 1/a[0];

            for (int i=0;i<a.length;i++){
                b[i] = b[i]*invert;
                a[i] = a[i]*invert;
            }

            for (int i=0;i<smoothed.length;i++){
                // Transposed direct-form II: output = b0*x + first state.
                filterOut[i] = b[0]*smoothed[i]+buffers[0];
                // The index must rise, so that each buffers[j] is still the previous sample's
                // value when buffers[j-1] reads it.
                for (int j=1;j<a.length;j++) buffers[j-1] = b[j]*smoothed[i]+buffers[j]-a[j]*filterOut[i];
            }
        }
        else {Exception E = new Exception("Data dimension mismatch");}

        return filterOut;

    }

    /**
     * @param smoothed time series
     * @param coefs_backward filter a coefficients
     * @param coefs_forward filter b coefficients
     */
    public static float[] filtfilt(float[] smoothed, float[] coefs_backward,float[]coefs_forward){

        int nSamples = smoothed.length;
        int lenCoefsForward = coefs_forward.length;
        int lenCoefsBackward = coefs_backward.length;

        int lenCoefsMax = Math.max(lenCoefsForward,lenCoefsBackward);
        // Padding length, e.g. 3 coefficients give 3*(3-1) = 6 samples at each end.
        int nfact = 3*(lenCoefsMax-1);

        // Series no longer than the padding come back as the same array, unfiltered.
        if (nfact >= nSamples) return smoothed;

        float[] a = new float[lenCoefsMax];
        float[] b = new float[lenCoefsMax];


        // The shorter coefficient array is padded with trailing zeros to the common length.
        if (lenCoefsBackward<lenCoefsMax) {
            for (int i = 0; i < lenCoefsMax; i++) {
                if (i < coefs_backward.length) a[i] = coefs_backward[i];
                else a[i] = 0;
            }
            coefs_backward = a;
        }

        if (lenCoefsForward<lenCoefsMax) {
            for (int i = 0; i < lenCoefsMax; i++) {
                if (i < coefs_forward.length) b[i] = coefs_forward[i];
                else b[i] = 0;
            }
            coefs_forward = b;
        }

        float sumBackwards = getSum(coefs_backward);
        float sumForwards = getSum(coefs_forward);
        // DC gain, sum(b)/sum(a). If sum(a) is 0 the result is infinity or NaN.
        float normalizer = sumForwards/sumBackwards;

        float[] hs = new float[coefs_forward.length];

        float[] zi;

        for (int i=0;i<coefs_forward.length;i++)
            hs[i] = coefs_forward[i]-coefs_backward[i]*normalizer;

        // zi[k] is the sum of hs[k+1..end]. For example hs=[1,2,3] gives [6,5,3] and then [5,3].
        // Scaled by an edge sample, this gives the state for a constant input at that value, which
        // avoids a start-up step.
        zi = arrayReverse(arrayCumSum(arrayReverse(hs)));
        zi = arraySubCopy(zi,1,zi.length-1);

        float[] edge_start = new float[nfact];
        float[] edge_end = new float[nfact];

        // Odd reflection about each end sample. With nfact 3, edge_start is [2x0-x3, 2x0-x2,
        // 2x0-x1].
        for (int i=0;i<nfact;i++) {
            edge_start[i] = smoothed[0] * 2 - smoothed[nfact - i];
            edge_end[i] = smoothed[smoothed.length - 1] * 2 - smoothed[smoothed.length - 2 - i];
        }
        float[] expanded_smoothed= arrayConcatenate(arrayConcatenate(edge_start,smoothed),edge_end);

        float[] init_buffers = new float[b.length-1];
        float[] init_buffer = new float[b.length-1];

        for (int i=0;i<b.length-1;i++) init_buffers[i] = expanded_smoothed[0]*zi[i];
        float[] filtered = filter(coefs_forward,coefs_backward,expanded_smoothed,init_buffers);

        // The backward pass starts from the last forward output, which is the first sample once
        // the array is reversed.
        for (int i=0;i<b.length-1;i++) init_buffer[i] = filtered[filtered.length-1]*zi[i];
        filtered=  arrayReverse(filter(coefs_forward,coefs_backward,arrayReverse(filtered),init_buffer));

        // Drops the padding and returns exactly nSamples values.
        return arraySubCopy(filtered,nfact,nSamples);

    }

    /**
     * Calculates and returns the stride time from the given array of sample indices.
     *
     * @param timestamps An array of sample indices.
     *
     * @return An array of stride times (index differences scaled by 0.005), outliers removed.
     */
    public static float[] strideTime(int[] timestamps){
        float[] strideTimes = new float[0];
        if (timestamps.length==0) return strideTimes;
        // A single timestamp gives an empty result.
        strideTimes = new float[timestamps.length-1];
        for (int i=0; i<timestamps.length-1; i++)
            strideTimes[i] = (float)(timestamps[i+1]-timestamps[i])*0.005f;

        if (strideTimes.length>0) {
            // getMedian sorts strideTimes in place, so the result comes out in ascending order,
            // not in time order. The median is not recomputed after removals.
            float median = getMedian(strideTimes);
            int i0=0;
            for (int i = 0; i < strideTimes.length; i = i0) {
                for (i0 = i; i0 < strideTimes.length; i0++) {
                    // Keeps a value only if it lies strictly within ±15% of the median, e.g. a
                    // median of 1.0 keeps values in (0.85, 1.15).
                    if (!(strideTimes[i0] < median + 0.15 * median && strideTimes[i0] > median - 0.15 * median)) {
                        if (i0 == strideTimes.length - 1)
                            strideTimes = arraySubCopy(strideTimes, 0, i0);
                        else if (i0 == 0 && strideTimes.length > 1)
                            strideTimes = arraySubCopy(strideTimes, 1, strideTimes.length - 1);
                        else if (i0 == 0 && strideTimes.length == 1)
                            strideTimes = new float[0];
                        else
                            strideTimes = arrayConcatenate(arraySubCopy(strideTimes, 0, i0), arraySubCopy(strideTimes, i0 + 1, strideTimes.length - (i0 + 1)));
                        // After a removal the later elements move down one place, so the scan
                        // resumes at the same i0.
                        break;
                    } else if (i0 == strideTimes.length - 1) {
                        // Ends the scan after the last value is kept.
                        i0 = strideTimes.length;
                    }
                }
            }
        }
        return strideTimes;
    }

    /**
     * Calculates the median of an array of numbers.
     *
     * @param array The array of numbers to calculate the median of.
     *
     * @return The median of the given array of numbers.
     */
    private static float getMedian(float[] array){
        float median;
        // Sorts the caller's array in place.
        Arrays.sort(array);
        // For even lengths this takes the upper middle element, e.g. [1,2,3,4] gives 3. An empty
        // array throws.
        median = array[Math.round(array.length/2)];
        return median;
    }

    /**
     * Returns the coefficient of variation of an array of numbers.
     *
     * @param numArray An array of numbers.
     *
     * @return The coefficient of variation of the given array of numbers.
     */
    public static float getCV(float[] numArray){
        if (numArray.length==0) return 0;

        // Gives a percentage, e.g. [1,3] has std 1 and mean 2, so 50. A zero mean gives infinity
        // or NaN.
        return (getStdDev(numArray)/getMean(numArray))*100;
    }

    /**
     * Returns the cadence of an array of stride times.
     *
     * @param strideTime An array of stride times.
     *
     * @return The cadence of the given array of stride times, rounded to two decimal places.
     */
    public static double getCadence(float[] strideTime){
        // Stride count divided by total seconds, times 60, rounded to two decimals. For example
        // [1.0,1.0] gives 60.0. An empty array gives NaN inside, which Math.round turns into 0, so
        // the result is 0.0.
        return ((double)(Math.round((strideTime.length/getSum(strideTime))*60*100))/100);
    }

}
