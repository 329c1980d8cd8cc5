package macromedia.jdbc.sqlserver.base;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of a statement, input and output, numbered from 1.
 */
public class ParameterSet {

    /** 1 when the parameters are named after their columns or declarations, 0 for @P1, @P2 ... */
    public int namingMode;

    private final Map<Integer, ParameterInfo> inputs = new HashMap<>();

    private final Map<Integer, ParameterInfo> outputs = new HashMap<>();

    public void setParameter(int index, ParameterInfo info) {
        inputs.put(index, info);
    }

    public void setOutputParameter(int index, ParameterInfo info) {
        outputs.put(index, info);
    }

    public ParameterInfo getParameter(int index) {
        return inputs.get(index);
    }

    /** The output registration of a parameter, or null when it is input only. */
    public ParameterInfo getOutputParameter(int index) {
        return outputs.get(index);
    }

    /** Drops the input values; output registrations stay. */
    public void clear() {
        inputs.clear();
    }

    /** A copy holding the same parameters, kept for a batch. */
    public ParameterSet copy() {
        ParameterSet copy = new ParameterSet();
        copy.namingMode = namingMode;
        copy.inputs.putAll(inputs);
        copy.outputs.putAll(outputs);
        return copy;
    }
}
