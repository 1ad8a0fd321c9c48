package com.couchbase.touchdb.support;

import java.util.List;

/**
 * Implementations of this interface are passed to a TDBatcher to process objects in batches 
 * @param <T> the type of data to be batched
 */
public interface TDBatchProcessor<T>{

    /**
     * process this batch of objects
     * @param inbox - objects to be processed
     */
    public void process(List<T> inbox);

}
