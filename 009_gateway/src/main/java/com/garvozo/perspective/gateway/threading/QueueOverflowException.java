package com.garvozo.perspective.gateway.threading;

/**
 * The exception used to complete a Future any time the work is rejected by the queue before it ever reaches execution.
 */
public class QueueOverflowException extends Exception {

}
