/*
 * Describes the outcome of an auth challenge: which client started it, the payload sent with it,
 * and a Result. Result is a small type hierarchy. Each leaf interface fixes the answers of the is-
 * methods through defaults and returns itself from its own getAs- method, while its other getAs-
 * defaults throw UnsupportedOperationException. Testing with isSuccess, isGeneric and the like
 * before narrowing avoids that exception; for example, calling getAsSuccess on an error result
 * throws.
 */
package com.garvozo.perspective.gateway.api;

import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.gson.JsonElement;

import java.util.Optional;

public interface AuthChallengeCompleteEvent {

    /**
     * The result of the auth challenge.
     *
     * @return the result of the auth challenge.
     */
    Result getResult();

    /**
     * The ID of the client that initiated the auth challenge.
     *
     * @return the ID of the client that initiated the auth challenge.
     */
    String getClient();

    /**
     * The payload that was sent with the auth challenge.
     *
     * @return the payload that was sent with the auth challenge.
     */
    Optional<JsonElement> getPayload();


    /**
     * The result of the auth challenge.
     */
    interface Result {

        /**
         * Success and Error define this method. A type implementing Result alone must supply it
         * and the getAs- methods itself.
         */
        boolean isSuccess();

        /**
         * By default this is derived from isSuccess. Success and Error override it with fixed
         * values that agree with isSuccess.
         */
        default boolean isError() {
            return !isSuccess();
        }

        Success getAsSuccess();

        Error getAsError();


        /**
         * A successful result carries the authenticated user's context, and its default getAsError
         * throws.
         */
        interface Success extends Result {

            @Override
            default boolean isSuccess() {
                return true;
            }

            @Override
            default boolean isError() {
                return false;
            }

            @Override
            default Result.Success getAsSuccess() {
                return this;
            }

            @Override
            default Result.Error getAsError() {
                throw new UnsupportedOperationException("Cannot get a success result as an error result");
            }

            WebAuthUserContext getWebAuthUserContext();
        }

        /**
         * Each of the three subinterfaces below answers true for its own kind and false for the
         * other two, so a result built on one of them reports exactly one kind.
         */
        interface Error extends Result {

            @Override
            default boolean isSuccess() {
                return false;
            }

            @Override
            default boolean isError() {
                return true;
            }

            @Override
            default Result.Success getAsSuccess() {
                throw new UnsupportedOperationException("Cannot get an error result as a success result");
            }

            @Override
            default Result.Error getAsError() {
                return this;
            }

            /**
             * These methods are left abstract here; Generic, Timeout and Cancelled supply them
             * along with the matching getAs- methods.
             */
            boolean isGeneric();

            boolean isTimeout();

            boolean isCancelled();

            Generic getAsGeneric();

            Timeout getAsTimeout();

            Cancelled getAsCancelled();


            /**
             * A catch-all error that may carry a message; its getAsTimeout and getAsCancelled
             * defaults throw.
             */
            interface Generic extends Error {

                @Override
                default boolean isGeneric() {
                    return true;
                }

                @Override
                default boolean isTimeout() {
                    return false;
                }

                @Override
                default boolean isCancelled() {
                    return false;
                }

                @Override
                default Result.Error.Generic getAsGeneric() {
                    return this;
                }

                @Override
                default Timeout getAsTimeout() {
                    throw new UnsupportedOperationException("Cannot get a generic error result as a timeout error result");
                }

                @Override
                default Cancelled getAsCancelled() {
                    throw new UnsupportedOperationException("Cannot get a generic error result as a cancelled error result");
                }

                /**
                 * Empty when no message accompanies the error.
                 */
                Optional<String> getMessage();
            }

            /**
             * An error for a challenge that timed out, reporting the timeout value through
             * getTimeout.
             */
            interface Timeout extends Error {

                @Override
                default boolean isGeneric() {
                    return false;
                }

                @Override
                default boolean isTimeout() {
                    return true;
                }

                @Override
                default boolean isCancelled() {
                    return false;
                }

                @Override
                default Generic getAsGeneric() {
                    throw new UnsupportedOperationException("Cannot get a timeout error result as a generic error result");
                }

                @Override
                default Timeout getAsTimeout() {
                    return this;
                }

                @Override
                default Cancelled getAsCancelled() {
                    throw new UnsupportedOperationException("Cannot get a timeout error result as a cancelled error result");
                }

                /**
                 * Gives the timeout value for the challenge; this interface states no unit.
                 */
                int getTimeout();
            }

            /**
             * An error for a cancelled challenge; it adds no data beyond its kind.
             */
            interface Cancelled extends Error {

                @Override
                default boolean isGeneric() {
                    return false;
                }

                @Override
                default boolean isTimeout() {
                    return false;
                }

                @Override
                default boolean isCancelled() {
                    return true;
                }

                @Override
                default Generic getAsGeneric() {
                    throw new UnsupportedOperationException("Cannot get a cancelled error result as a generic error result");
                }

                @Override
                default Timeout getAsTimeout() {
                    throw new UnsupportedOperationException("Cannot get a cancelled error result as a timeout error result");
                }

                @Override
                default Cancelled getAsCancelled() {
                    return this;
                }
            }
        }
    }
}
