// Stand-in for the job scheduler's job kinds.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
