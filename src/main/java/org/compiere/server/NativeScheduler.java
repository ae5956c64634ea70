package org.compiere.server;

import java.util.Properties;

import org.compiere.model.MPInstance;
import org.compiere.model.MProcess;
import org.compiere.model.MScheduler;
import org.compiere.model.MSchedulerPara;
import org.compiere.process.ProcessInfo;
import org.compiere.process.ServerProcessCtl;
import org.compiere.util.DB;
import org.compiere.util.DefaultContextProvider;
import org.compiere.util.Env;

/**
 * Ejecución de una agenda (AD_Scheduler) por el planificador nativo.
 *
 * <p>La agenda corre con el contexto de su compañía y organización (System/* en las agendas System),
 * su supervisor, el primer rol activo de éste en esa compañía y {@code #AD_Scheduler_ID}; su proceso
 * recibe los valores de AD_Scheduler_Para y se ejecuta con ServerProcessCtl dentro de la cola
 * {@link NativeSchedulerQueue} que indica ABI_QueueType.
 */
public final class NativeScheduler {

	/** Contexto de la agenda en ejecución; vale solo para el hilo que la ejecuta. */
	private static final ThreadLocal<Properties> RUNNING = new ThreadLocal<>();

	static {
		Env.setContextProvider(new DefaultContextProvider() {
			@Override
			public Properties getContext() {
				Properties ctx = RUNNING.get();
				return ctx == null ? super.getContext() : ctx;
			}
		});
	}

	private NativeScheduler() {}

	/**
	 * Ejecuta una vez la agenda indicada.
	 *
	 * @return el resultado del proceso, o {@code null} si la misma agenda ya está pendiente en su cola.
	 */
	public static ProcessInfo run(int schedulerId) {
		Properties ctx = new Properties();
		MScheduler scheduler = new MScheduler(ctx, schedulerId, null);
		Env.setContext(ctx, "#AD_Client_ID", scheduler.getAD_Client_ID());
		Env.setContext(ctx, "#AD_Org_ID", scheduler.getAD_Org_ID());
		Env.setContext(ctx, "#AD_User_ID", scheduler.getSupervisor_ID());
		Env.setContext(ctx, "#AD_Role_ID", DB.getSQLValueEx(null, "SELECT ur.AD_Role_ID FROM AD_User_Roles ur "
				+ "JOIN AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID AND r.IsActive='Y' WHERE ur.AD_User_ID=? "
				+ "AND ur.IsActive='Y' AND r.AD_Client_ID=? ORDER BY ur.AD_Role_ID LIMIT 1",
				scheduler.getSupervisor_ID(), scheduler.getAD_Client_ID()));
		Env.setContext(ctx, "#AD_Scheduler_ID", schedulerId);
		MProcess process = scheduler.getProcess();
		ProcessInfo info = new ProcessInfo(process.getName(), process.getAD_Process_ID());
		info.setAD_Client_ID(scheduler.getAD_Client_ID());
		info.setAD_User_ID(scheduler.getSupervisor_ID());
		boolean ran = NativeSchedulerQueue.execute(
				NativeSchedulerQueue.laneForQueueType(scheduler.get_ValueAsString("ABI_QueueType")), schedulerId, () -> {
			RUNNING.set(ctx);
			try {
				MPInstance instance = new MPInstance(ctx, process.getAD_Process_ID(), 0);
				instance.saveEx();
				int seqNo = 0;
				for (MSchedulerPara para : scheduler.getParameters(true))
					if (para.getParameterDefault() != null)
						instance.createParameter(++seqNo, para.getColumnName(), para.getParameterDefault());
				info.setAD_PInstance_ID(instance.getAD_PInstance_ID());
				new ServerProcessCtl(null, info, null).run();
			} finally {
				RUNNING.remove();
			}
		});
		return ran ? info : null;
	}
}
