/*
 * Gates each file upload behind a circuit breaker: a refused request returns false without
 * uploading, and otherwise the upload's result is reported back to the breaker.
 */
package unnamed;

import java.io.File;
import java.util.List;

class GuardedSubmitter implements FileSubmitter {

    private final FileUploader uploader;
    private final CircuitBreaker breaker;

    GuardedSubmitter(FileUploader uploader, CircuitBreaker breaker) {
        this.uploader = uploader;
        this.breaker = breaker;
    }

    public static GuardedSubmitter create(FileUploader u) {
        BreakerPolicy policy = new BreakerPolicy(
                new BreakerConfig(
                        new TimeWindow(1000L, 8),
                        0.1),
                new FailureCounter(5));
        return new GuardedSubmitter(u, new CircuitBreaker(policy));
    }

    @Override
    public boolean submit(List<File> files) {
        // One nanoTime reading serves both the permission check and any failure record, so both
        // refer to the same moment.
        long timestamp = System.nanoTime();
        if (!breaker.allow(timestamp)) {
            return false;
        }
        if (uploader.upload(files)) {
            breaker.recordSuccess();
            return true;
        }
        breaker.recordFailure(timestamp);
        return false;
    }
}
