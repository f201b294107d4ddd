package mellevex.taskd;

import com.erad.pacs.common.interfaces.TaskdFacade;
import com.erad.pacs.connector.RemoteInvoker;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;

/**
 * What RMIPublisher publishes for the taskd facade: bound under the facade's registry name,
 * each remote call is run on the facade by reflection.
 */
public class TaskdExporter implements RemoteInvoker {

    private final TaskdFacade m_facade;

    public TaskdExporter(TaskdFacade facade) {
        m_facade = facade;
    }

    public String getName() {
        return TaskdFacade.Caller.getName();
    }

    /** Runs the TaskdFacade method of this name and parameter types */
    public Object invoke(String method, Class<?>[] types, Object[] args) throws RemoteException {
        try {
            return TaskdFacade.class.getMethod(method, types).invoke(m_facade, args);
        } catch(InvocationTargetException e) {
            throw new RemoteException("TaskdFacade." + method + " failed", e.getCause());
        } catch(NoSuchMethodException | IllegalAccessException e) {
            throw new RemoteException("TaskdFacade." + method + " can't be called", e);
        }
    }
}
