package com.lanvivio.retrieval.postprocess;

import com.google.protobuf.Struct;

/**
 * Does something to a saved memory after it has been retrieved. Results can be streamed back to the client.
 */
public interface PostProcessor {

    /**
     * Returns nothing, so any output has to go out through ctx.
     */
    void process(PostProcessorContext ctx, Struct config);

}
