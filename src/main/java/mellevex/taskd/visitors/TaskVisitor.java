package mellevex.taskd.visitors;

import mellevex.taskd.TaskObject;

/** Visits the running tasks (see Taskd.visitRunningTasks) */
public interface TaskVisitor {
    void visitTask(TaskObject task);
}
