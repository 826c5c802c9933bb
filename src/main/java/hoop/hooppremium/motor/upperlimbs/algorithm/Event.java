/*
 * Tests one feature of buffered sensor readings against a threshold. eval picks the feature by its
 * integer code, computes it through Calculus and compares it with value; calc computes the same
 * feature and returns it as text without comparing. Codes 0 and 2 read the single array data,
 * while codes 1 and 3 to 7 read the list data_multiple together with the start_trial flag.
 * Transition ANDs several of these events to decide whether a state change fires.
 */
package hoop.hooppremium.motor.upperlimbs.algorithm;

import hoop.hooppremium.tools.Calculus;

import java.util.ArrayList;

public class Event {

    private ArrayList<float[]> data_multiple;//multiple sensors values
    private float[] data;//values
    private int feature;//function
    /**
     * When true, eval passes only if the feature is strictly greater than value; when false, it
     * passes if the feature is less than or equal to value, so the two settings split every result
     * with no overlap.
     */
    private boolean isUpper;
    /**
     * Threshold that the computed feature is compared with.
     */
    private float value;

    /**
     * With this constructor data_multiple is an empty list, so the multi-sensor codes 1 and 3 to 7
     * get an empty list when evaluated.
     */
    public Event(float[] data, int feature, boolean isUpper, float value) {
        super();
        this.data = data;
        this.feature = feature;
        this.isUpper = isUpper;
        this.value = value;
        data_multiple = new ArrayList<>();
    }
    public Event(ArrayList<float[]> data_multiple, int feature, boolean isUpper, float value) {
        super();
        this.data_multiple = data_multiple;
        // The mean features (codes 0 and 2) read only the first array of the list; an empty list
        // makes get(0) throw IndexOutOfBoundsException here.
        this.data = data_multiple.get(0);
        this.feature = feature;
        this.isUpper = isUpper;
        this.value = value;
    }

    /**
     * Example for code 0 with value 1.5 and a mean of 2.0: isUpper true gives true, isUpper false
     * gives false. Any code outside 0 to 7 matches no case and returns false.
     */
    public boolean eval(boolean start_trial){

        boolean retorno = false;

        switch (feature) {
            case 0: // mean
                if (isUpper == true)
                    retorno = ((Calculus.getMean(data) > value) ? true : false);
                else
                    retorno = ((Calculus.getMean(data) <= value) ? true : false);
                break;

            case 1: // frontal movement
                if (isUpper == true)
                    retorno = ((Calculus.getFrontalTransferFunction(data_multiple, start_trial) > value) ? true : false);
                else
                    retorno = ((Calculus.getFrontalTransferFunction(data_multiple, start_trial) <= value) ? true : false);
                break;

            // The sign is dropped before comparing: a mean of -3.0 becomes 3.0, so with value 2.0
            // and isUpper true the event passes even though the raw mean is below the threshold.
            case 2: // absolute mean
                if (isUpper == true)
                    retorno = ((Math.abs(Calculus.getMean(data)) > value) ? true : false);
                else
                    retorno = ((Math.abs(Calculus.getMean(data)) <= value) ? true : false);
                break;

            case 3: // lateral transfer
                if (isUpper == true)
                    retorno = ((Calculus.getLateralTransferFunction(data_multiple, start_trial) > value) ? true : false);
                else
                    retorno = ((Calculus.getLateralTransferFunction(data_multiple, start_trial) <= value) ? true : false);
                break;

            case 4: // wrist twist
                if (isUpper == true)
                    retorno = ((Calculus.getWristTwistTransferFunction(data_multiple, start_trial) > value) ? true : false);
                else
                    retorno = ((Calculus.getWristTwistTransferFunction(data_multiple, start_trial) <= value) ? true : false);
                break;

            case 5: // foot sit
                if (isUpper == true)
                    retorno = ((Calculus.getFootSitTransferFunction(data_multiple, start_trial) > value) ? true : false);
                else
                    retorno = ((Calculus.getFootSitTransferFunction(data_multiple, start_trial) <= value) ? true : false);
                break;

            case 6: // foot swing
                if (isUpper == true)
                    retorno = ((Calculus.getFootSwingTransferFunction(data_multiple, start_trial) > value) ? true : false);
                else
                    retorno = ((Calculus.getFootSwingTransferFunction(data_multiple, start_trial) <= value) ? true : false);
                break;

            case 7: // elbow diagonal
                if (isUpper == true)
                    retorno = ((Calculus.getDiagonalTransferFunction(data_multiple, start_trial) > value) ? true : false);
                else
                    retorno = ((Calculus.getDiagonalTransferFunction(data_multiple, start_trial) <= value) ? true : false);
                break;
        }

        return retorno;
    }

    /**
     * Runs the same switch as eval but returns the raw feature value. An unknown code leaves val
     * at 0 and returns "0.0".
     */
    public String calc(boolean start_trial){

        float val = 0;

        switch (feature) {
            case 0: // mean
                val = (Calculus.getMean(data));
                break;

            case 1: // frontal movement
                val = (Calculus.getFrontalTransferFunction(data_multiple, start_trial));
                break;

            case 2: // absolute mean
                val = (Math.abs(Calculus.getMean(data)));
                break;

            case 3: // lateral transfer
                val = (Calculus.getLateralTransferFunction(data_multiple, start_trial));
                break;

            case 4: // wrist twist
                val = (Calculus.getWristTwistTransferFunction(data_multiple, start_trial));
                break;

            case 5: // foot sit
                val = (Calculus.getFootSitTransferFunction(data_multiple, start_trial));
                break;

            case 6: // foot swing
                val = (Calculus.getFootSwingTransferFunction(data_multiple, start_trial));
                break;

            case 7: // elbow diagonal
                val = (Calculus.getDiagonalTransferFunction(data_multiple, start_trial));
                break;
        }

        return String.valueOf(val);
    }

}
