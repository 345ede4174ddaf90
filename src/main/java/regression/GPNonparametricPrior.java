/*
 * Reads the prior from a list, indexed by the first feature rounded to the nearest integer, so 2.4
 * reads entry 2.
 */
package regression;

import java.util.List;

public class GPNonparametricPrior implements GPPrior {

	private List<Double> values;
	
	public GPNonparametricPrior(List<Double> values) {
		this.values = values;
	}
	
	@Override
	public double prior(double[] features) {
		return values.get((int)Math.round(features[0]));
	}

}
