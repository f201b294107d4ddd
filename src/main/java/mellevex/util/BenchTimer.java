package mellevex.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Notes the nanoseconds since its creation at numbered points.
 */
public class BenchTimer {

    private long m_start = System.nanoTime();

    private Map<Integer, Long> m_times = new LinkedHashMap<Integer, Long>();

    /**
     * Notes the time elapsed since construction under point n.
     */
    public void benchTime(int n) {
        m_times.put(n, System.nanoTime() - m_start);
    }

    /**
     * @return the noted points as "n=nanos;" in the order noted
     */
    public String getNumbers() {
        StringBuilder sb = new StringBuilder();
        for(Map.Entry<Integer, Long> e : m_times.entrySet())
            sb.append(e.getKey()).append('=').append(e.getValue()).append(';');
        return sb.toString();
    }
}
