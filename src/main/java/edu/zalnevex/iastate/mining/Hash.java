package edu.zalnevex.iastate.mining;

import java.util.HashMap;
import java.util.Random;

/**
 * Random-projection hashing of gram vectors: L hash functions made of k projections each, with
 * coefficients kept in static arrays.
 */
public class Hash {

	public static final int prime = 1048573;
	public static final int max_uHash = 20;
	public static final int max_gHash = 512;
	public static int[] ran;

	//this is for the full dimension, unstable for bigger ones
	public static int vectorSize = 0;
	public static int uHashSize;//the k in LSH_8 paper
	public static int gHashSize=max_gHash; //the L in LSH_8 paper
	public static double wSize;
	//for uHash  formula: (1/W)(a.v+b)
	public static int[][] b;
	public static double [][][] a;

	public static void init(int L, int k, double w){
		gHashSize = L;
		uHashSize = k;
		wSize = w;

		// The width comes from the gram table at this point; grams added later need reset() before
		// hashing.
		vectorSize = Gram.gram2ID.size();
		ran = new int[uHashSize];
		for(int i=0;i<ran.length;i++){
			ran[i]=randomInt(0,prime);
		}

		b = new int[gHashSize][uHashSize];
		a = new double[gHashSize][uHashSize][vectorSize];
		for(int i=0;i<gHashSize;i++){
			for(int j=0;j<uHashSize;j++){
				b[i][j]=randomInt(0,prime-1)+1;
				for(int l=0;l<vectorSize;l++){
					a[i][j][l]=randomInt(0,prime-1)+1;					
				}
			}
		}
	}
	
	public static void reset(){
		// A width of zero is taken to mean init() never ran, so default parameters of 1,1,1.0 are
		// used.
		if (vectorSize==0){
			//not initialized yet
			init(1,1,1.0);
		} else if (vectorSize != Gram.gram2ID.size()){
			int oldVectorSize = vectorSize;
			vectorSize = Gram.gram2ID.size();
			// The old coefficients are kept so existing projections stay stable and only
			// new dimensions get fresh random values.
			double[][][] oldA = a;
			a = new double[gHashSize][uHashSize][vectorSize];
			for(int i=0;i<gHashSize;i++){
				for(int j=0;j<uHashSize;j++){
					for(int l=0;l<oldVectorSize;l++){
						a[i][j][l]=oldA[i][j][l];//transfer the elements first
					}
					for(int l=oldVectorSize;l<vectorSize;l++){
						a[i][j][l]=randomInt(0,prime-1)+1;//add in the new elements							
					}
				}
			}
		}
	}
	//gHashSize x uHashSize = L x K where L (->gHashSize) is the repetition time of the LSH match and K - number of substring
	public int[] hash(Fragment frag){
		int[] result = new int[gHashSize];
		
		for(int i=0;i<result.length;i++){
			result[i]=0;
			for(int j=0;j<uHashSize;j++){
				// int arithmetic here can overflow; the modulo below is taken only after the sum.
				result[i] +=ran[j]*hash(frag.gramVector, i, j);
			}
			result[i]=result[i]%prime;
			// Java % keeps the sign of the dividend, so negatives are moved into [0, prime).
			if (result[i]<0){
				result[i] += prime;
			}
			//tag the value with the index of its hash function in the high bits
			result[i] += i<<20;
		}
		
		return result;
	}
	
	public int hashExact(Fragment frag){
		return  (dotProduct(a[0][0],frag.gramVector)+b[0][0])%prime;
	}

	@Override
	public String toString() {
		return "Hash scheme for "+gHashSize+" hash functions ";
	}
	public static double randomDouble(double minValue, double maxValue){
		Random rand = new Random();
		return rand.nextDouble()*(maxValue-minValue)+minValue;
	}

	public static int randomInt(int minValue, int maxValue){
		Random rand = new Random();
		//note that [...]minValue + (int) rand.nextDouble() * (maxValue - minValue + 1)[...]  will fail for integers
		return (int)Math.round(rand.nextDouble()*(maxValue-minValue)+minValue);
	}

	public double dotProduct(double[] a, short[]v){
		double result = 0;
		for(int i=0; i<vectorSize;i++){
			result += a[i]*v[i];
		}
		return result;
	}

	public double dotProduct(double[] a, float[]v){
		double result = 0;
		for(int i=0; i<vectorSize;i++){
			result += a[i]*v[i];
		}
		return result;
	}

	public double dotProduct(double[] a, double[]v){
		double result = 0;
		for(int i=0; i<vectorSize;i++){
			result += a[i]*v[i];
		}
		return result;
	}
	//avector=gHash*uHash*[vectorSize]
	public int dotProduct(double[] a, HashMap<Integer, Integer>vector){
		int result = 0;
		for(int i=0; i<vectorSize;i++){
			// Each term is reduced by prime before it is added, but the running int total is not
			// reduced.
			result += (a[i]*(vector.containsKey(i)? vector.get(i):0))%prime;
		}
		return result;
	}
	public int hash(short[] p, int hid, int lineID){
		//dot product of a and p, shifted by b
		double dot = dotProduct(a[hid][lineID], p)+b[hid][lineID];
		// The width w buckets the projection; a larger w maps more vectors to the same value.
		return (int)Math.round(dot/ wSize);	
	}

	public int hash(float[] p, int hid, int lineID){
		//dot product of a and p, shifted by b
		double dot = dotProduct(a[hid][lineID], p)+b[hid][lineID];
		return (int)Math.round(dot/ wSize);	
	}

	public int hash(double[] p, int hid, int lineID){
		//dot product of a and p, shifted by b
		double dot = dotProduct(a[hid][lineID], p)+b[hid][lineID];
		return (int)Math.round(dot/ wSize);
	}
	
	public int hash(HashMap<Integer, Integer> p, int hid, int lineID){
		return  (dotProduct(a[hid][lineID],p)+b[hid][lineID])%prime;
	}

	public int hash(HashMap<Integer, Integer> p){
		return  (dotProduct(a[0][0],p)+b[0][0])%prime;
	}
}
