/*
 * Blurs a bitmap by handing a fixed 3x3 weighted kernel, divisor 16 and offset 0 to
 * ConvolutionFilter, together with the inherited strength.
 */
package melterix.filter;

import android.graphics.Bitmap;
import melterix.util.ConvolutionFilter;

public class BlurFilter extends ImageFilter{

    /**
     * The weights sum to 16, so dividing by the divisor keeps flat areas at their original level.
     */
    private double[][] kernel = new double[][] {

            {1, 2, 1},

            {2, 4, 2},

            {1, 2, 1}

    };

    public BlurFilter() {

    }

    public Bitmap apply(Bitmap image) {

        ConvolutionFilter filter = new ConvolutionFilter(3);

        filter.setKernel(kernel);

        filter.divisor = 16;

        filter.offset = 0;

        return ConvolutionFilter.apply(image, filter, strength);

    }
}
