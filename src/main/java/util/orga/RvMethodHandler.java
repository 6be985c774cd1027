package util.orga;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import util.logging.Rvlog;

/**
 * A public method called by its name (from configuration files, rules, and the hooks that let
 * the application's menu manager extend the menus of the objects).
 */
public class RvMethodHandler
{
	private final String m_methodName;
	private Object m_target;
	private Method m_method;

	public RvMethodHandler(String methodName)
	{
		this(methodName, null);
	}

	/** A handler of the method methodName of target. */
	public RvMethodHandler(String methodName, Object target)
	{
		m_methodName = methodName;
		m_target = target;
	}

	private static Method find(Class<?> cls, String name, Class<?> argType)
	{
		for (Method m : cls.getMethods())
		{
			if (!m.getName().equals(name))
				continue;
			Class<?>[] p = m.getParameterTypes();
			if (argType == null ? p.length == 0 : p.length == 1 && (p[0].isAssignableFrom(argType)))
				return m;
		}
		return null;
	}

	/** The method without parameter of target (which becomes the handler's target), or null. */
	public Method getMethod(Object target)
	{
		m_target = target;
		m_method = target == null ? null : find(target.getClass(), m_methodName, null);
		return m_method;
	}

	/** The method of target taking one parameter like param (target becomes the handler's target), or null. */
	public Method getMethod(Object target, Object param)
	{
		m_target = target;
		m_method = target == null || param == null ? null : find(target.getClass(), m_methodName, param.getClass());
		return m_method;
	}

	/** Calls the method found by {@link #getMethod(Object)}; null when there is none or it fails. */
	public Object invokeMethod()
	{
		if (m_method == null && m_target != null)
			getMethod(m_target);
		return call(m_method, m_target);
	}

	/**
	 * Calls the method with param: on the handler's target, or on param itself when there is no
	 * target (then without argument when it takes none).
	 */
	public Object invokeMethodWithParameter(Object param)
	{
		Object target = m_target != null ? m_target : param;
		if (target == null)
			return null;
		Method m = m_method != null && m_method.getParameterTypes().length == 1 && m_target != null ? m_method : param == null ? null : find(target.getClass(), m_methodName, param.getClass());
		if (m != null)
			return call(m, target, param);
		return call(find(target.getClass(), m_methodName, null), target);
	}

	private Object call(Method m, Object target, Object... args)
	{
		if (m == null || target == null)
			return null;
		try
		{
			return m.invoke(target, args);
		}
		catch (IllegalAccessException | IllegalArgumentException e)
		{
			Rvlog.logger.error("cannot call " + m_methodName + " on " + target.getClass().getSimpleName() + " : " + e);
		}
		catch (InvocationTargetException e)
		{
			Rvlog.logger.error("error in " + m_methodName + " : " + e.getCause());
		}
		return null;
	}

	/**
	 * Calls on target the method written "name" (no argument) or "name(text)" (one String
	 * argument, quotes optional); null when there is no such method or it fails.
	 */
	public static Object invokeMethod(String methodNameWithPossibleStringArgument, Object target)
	{
		if (methodNameWithPossibleStringArgument == null || target == null)
			return null;
		String s = methodNameWithPossibleStringArgument.trim();
		int open = s.indexOf('(');
		if (open > 0 && s.endsWith(")"))
		{
			String name = s.substring(0, open).trim();
			String arg = s.substring(open + 1, s.length() - 1).trim();
			if (arg.length() >= 2 && (arg.startsWith("\"") && arg.endsWith("\"") || arg.startsWith("'") && arg.endsWith("'")))
				arg = arg.substring(1, arg.length() - 1);
			RvMethodHandler h = new RvMethodHandler(name, target);
			Method m = arg.isEmpty() ? find(target.getClass(), name, null) : find(target.getClass(), name, String.class);
			return arg.isEmpty() ? h.call(m, target) : h.call(m, target, arg);
		}
		RvMethodHandler h = new RvMethodHandler(s, target);
		return h.call(find(target.getClass(), s, null), target);
	}
}
