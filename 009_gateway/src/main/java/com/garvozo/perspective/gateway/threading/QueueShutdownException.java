package com.garvozo.perspective.gateway.threading;

/**
 * The exception used to complete a Future after the queue is shut down, or if work was rejected when the queue is
 * already down.
 */
public class QueueShutdownException extends RuntimeException {

}
