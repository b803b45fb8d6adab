package ru.daltevan.util;

/**
 * <p>Internal stopwatch.</p>
 * 
 * <p>Быстро и просто можно производить тестирование.</p>
 */
public class Benchmark
{
    private long startMillis;
    private long endMillis;
    private long count;
    private long minElapsedMillis;


    public Benchmark()
    {
        // By default, measuring goes on for at least 3000 ms.
        minElapsedMillis = 3000;
    }


    public Benchmark(long minElapsedMillis)
    {
        this.minElapsedMillis = minElapsedMillis;
    }


    /**
     * Returns throughput for the given block size (in megabytes per second).
     */
    public double bytesPerSecond(int blocksize)
    {
        // Blocks times block size over elapsed ms, divided by 1000, gives decimal megabytes per
        // second. For example, 1000 blocks of 1000 bytes in 1000 ms gives 1.0.
        return count * (double)blocksize / (double)(endMillis - startMillis) / 1000.0;
    }


    /**
     * Returns time to process 1 block (in millisec).
     */
    public double millisec()
    {
        return (double)(endMillis - startMillis) / (double)count;
    }


    /**
     * Start profiling.
     */
    public void start()
    {
        startMillis = System.currentTimeMillis();
        count = 0;
    }


    /**
     * Stop profiling.
     */
    public boolean stop()
    {
        // Each call counts one processed block. Callers loop until it returns true, once
        // minElapsedMillis have passed since start.
        count += 1;
        endMillis = System.currentTimeMillis();
        if (endMillis - startMillis >= minElapsedMillis)
            return true;
        else
            return false;
    }


    /**
     * Returns number of block processed per second.
     */
    public double timesPerSecond()
    {
        return (double)count / (double)(endMillis - startMillis) * 1000.0;
    }
}
