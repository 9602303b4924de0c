/*
 * Applies a 3x3 convolution to an Android bitmap and returns a new bitmap of the same size and
 * config. A filter instance holds the kernel, divisor and offset as public fields, and the static
 * applyConvolution reads them for every pixel.
 */
package club.cyvenix.mobile.android.objects;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ConvolutionFilter{

    public double[][] kernel;
    public double divisor;
    public double offset;

    /**
     * Divisor and offset both start at 1. Only the top-left 3x3 of the kernel is ever read or
     * written, so size must be at least 3, and setKernel needs arr to have at least 3 rows of 3
     * values.
     */
    public ConvolutionFilter(int size){
        divisor = 1;
        offset = 1;
        kernel = new double[size][size];
    }

    public void setKernel(double[][] arr){
        for(int y = 0; y < 3; y++){
            System.arraycopy(arr[y], 0, kernel[y], 0, 3);
        }
    }

    public static Bitmap applyConvolution(Bitmap src, ConvolutionFilter filterMatrix){
        int width= src.getWidth();
        int height=src.getHeight();

        Bitmap result = Bitmap.createBitmap(width, height, src.getConfig());

        int[][] subPixels = new int[3][3];

        // x and y are the window's top-left corner and the result goes to its centre (x+1, y+1),
        // so the outer one-pixel border is never written and keeps what createBitmap gave.
        for(int x = 0; x < width - 2; x++){
            for(int y = 0; y < height - 2; y++){

                int sumR = 0;
                int sumG = 0;
                int sumB = 0;

                for(int i = 0; i < 3; i++){

                    for(int j = 0; j < 3; j++){

                        subPixels[i][j]= src.getPixel(x + i, y + j);
                        // The kernel is indexed [row][column]: j is the vertical offset and i the
                        // horizontal one. Adding a double to an int with += truncates the running
                        // sum toward zero after each term.
                        sumR += (Color.red(subPixels[i][j]) * filterMatrix.kernel[j][i]);
                        sumG += (Color.green(subPixels[i][j]) * filterMatrix.kernel[j][i]);
                        sumB += (Color.blue(subPixels[i][j]) * filterMatrix.kernel[j][i]);

                    }

                }

                int a = Color.alpha(subPixels[1][1]);
                // With only the centre weight 1, divisor 1 and the default offset 1, a red value
                // of 100 becomes 101, and each channel is then clamped to 0..255.
                int r = (int)(sumR / filterMatrix.divisor + filterMatrix.offset);

                if(r < 0){

                    r = 0;

                }else if(r > 255){

                    r = 255;

                }

                int g = (int)(sumG / filterMatrix.divisor + filterMatrix.offset);

                if(g < 0){

                    g = 0;

                }else if(g > 255){

                    g = 255;

                }

                int b = (int)(sumB / filterMatrix.divisor + filterMatrix.offset);

                if(b < 0){

                    b = 0;

                }else if(b > 255){

                    b = 255;

                }

                result.setPixel(x + 1, y + 1, Color.argb(a, r, g, b));

            }

        }

        return result;

    }

}
