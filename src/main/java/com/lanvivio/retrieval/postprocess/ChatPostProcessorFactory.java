/*
 * Supplies a new ChatPostProcessor instance on every create call.
 */
package com.lanvivio.retrieval.postprocess;

public class ChatPostProcessorFactory implements PostProcessorFactory {

    @Override
    public PostProcessor create() {
       return new ChatPostProcessor();
    }
}
