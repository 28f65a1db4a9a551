package com.garvozo.perspective.gateway.threading;

/**
 * The exception used to complete a Future whenever it runs for longer than the maximum allotted task time.
 */
public class TaskTimedOutException extends Exception {

}
