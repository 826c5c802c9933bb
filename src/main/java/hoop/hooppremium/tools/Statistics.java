/*
 * Computes summary statistics over a double array kept by reference, plus a separate size that the
 * mean and variance divide by and the max, min and sum loops stop at. median sorts that same array
 * in place, so the caller's array order changes once it runs.
 */
package hoop.hooppremium.tools;

import java.util.Arrays;

public class Statistics {

	double[] data;
	int size;   

	public Statistics(double[] data) {
		this.data = data;
		size = data.length;
	}   

	public void setSize(int size) {
		this.size = size;
	}

	public double getMean(){
		double sum = 0.0;
		for(double a : data)
			sum += a;
		if(size == 0){
			return 0.0;
		}
		return sum/size;
	}

	public double getVariance()
	{
		double mean = getMean();
		double temp = 0;
		for(double a :data)
			temp += (mean-a)*(mean-a);
		if(size == 0){
			return 0.0;
		}
		// Population variance, dividing by size rather than size-1: for {1,2,3,4} the mean is 2.5,
		// giving (2.25+0.25+0.25+2.25)/4 = 1.25.
		return temp/size;
	}

	public double getStdDev()
	{
		return Math.sqrt(getVariance());
	}

	public double median() 
	{
		
		if(data.length == 0)
			return 0.0;
		// Sorting is needed to pick middle values: {3,1,2,4} becomes {1,2,3,4}, and the even
		// length gives (2+3)/2 = 2.5.
		Arrays.sort(data);
		if (data.length % 2 == 0) 
		{
			return (data[(data.length / 2) - 1] + data[data.length / 2]) / 2.0;
		} 
		else 
		{
			return (double) data[data.length / 2];
		}
	}

	public double getMax(){
		if(data.length != 0){
			double max = data[0];
			for (int i = 0; i < size; i++) { 
				if (data[i] > max){
					max = data[i];
				}
			}  
			return max; 
		}else{
			return 0.0;
		}

	}
	public double getMin(){
		if(data.length != 0){
			double min = data[0];
			for (int i = 0; i < size; i++) { 
				if (data[i] < min){
					min = data[i];
				}
			} 
			return min; 
		}
		else{
			return 0.0;
		}
	}
	public double getSum(){
		double sum = 0.0;
		for(int i = 0; i < size; i++){
			sum = sum + data[i];
		}
		return sum;
	}
}
