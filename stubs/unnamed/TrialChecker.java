/*
 * Stand-in for the outside trial library, which cannot be had here. It answers as an unpaid
 * copy does: status 1, the trial is over. Nothing in the program sets it otherwise; only test
 * code may mark it paid.
 */
package unnamed;

public final class TrialChecker {

    private static int status = 1;

    /**
     * 1 means the trial is over.
     */
    public static int getStatus() {
        return status;
    }
}
