/*
 * Interprets one call per input line. Each line is split into words and resolved by reflection to
 * a no-argument constructor or a public method of a stored object or a named class. That method is
 * then invoked with the words converted to its parameter types. Objects made with new are kept by
 * name for later lines, and after each line the host pumps the app so that started activities and
 * background work run.
 */
package com.syverel.archer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the game's part, as Unity's scripts call the plug-in by name, one call a line:
 * "some.Class.staticMethod arg ...", "name = new some.Class", "name.method arg ...". The word
 * activity stands for the running activity; "..." quotes an argument. Each call runs on the main
 * thread, then the host lets the app run; UnityPlayer prints what the game would get.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {

    /**
     * A word is either a double-quoted run, taken without its quotes from group 1 and possibly
     * holding spaces, or a run of non-space characters from group 2. For example, say "a b" c
     * gives say, a b and c.
     */
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    private final Map<String, Object> objects = new HashMap<>();
    private AppHost host;

    @Test
    public void run() throws Exception {
        host = AppHost.start();
        host.pump();
        System.out.println("started: " + host.top().getClass().getName() + "; type the game's calls");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            try {
                Object result = call(line.trim());
                if (result != null) {
                    System.out.println("returned: " + result);
                }
            } catch (InvocationTargetException e) {
                System.out.println("threw: " + e.getCause());
            } catch (Exception e) {
                System.out.println("cannot call: " + e);
            }
            Object top = host.top();
            host.pump();
            if (host.top() != top) {
                System.out.println("on top: " + host.top().getClass().getName());
            }
        }
    }

    private Object call(String line) throws Exception {
        List<String> words = new ArrayList<>();
        Matcher m = WORD.matcher(line);
        while (m.find()) {
            words.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        // A line such as p = new some.Class runs the no-argument constructor and stores the object
        // under p, replacing any earlier object of that name.
        if (words.size() == 4 && words.get(1).equals("=") && words.get(2).equals("new")) {
            Object made = Class.forName(words.get(3)).getDeclaredConstructor().newInstance();
            objects.put(words.get(0), made);
            return made.getClass().getName();
        }
        String target = words.get(0);
        int dot = target.lastIndexOf('.');
        // The text before the last dot is tried first as a stored object name and then as a class
        // name, so p.pay 5 calls pay on the object stored as p.
        Object receiver = objects.get(target.substring(0, dot));
        Class<?> type = receiver != null ? receiver.getClass() : Class.forName(target.substring(0, dot));
        List<String> args = words.subList(1, words.size());
        // The first public method matching the name and the argument count is used, and a class
        // target accepts only static methods.
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(target.substring(dot + 1)) || method.getParameterCount() != args.size()
                    || (receiver == null && !Modifier.isStatic(method.getModifiers()))) {
                continue;
            }
            Object[] values = new Object[args.size()];
            Class<?>[] params = method.getParameterTypes();
            for (int i = 0; i < values.length; i++) {
                values[i] = value(params[i], args.get(i));
            }
            return method.invoke(receiver, values);
        }
        throw new NoSuchMethodException(target + " with " + args.size() + " arguments");
    }

    private Object value(Class<?> type, String word) {
        // The word activity becomes the running activity only where the parameter type accepts it.
        // Other words are parsed for int, long and boolean parameters, and any other type gets the
        // word as a String.
        if (word.equals("activity") && type.isInstance(UnityPlayerActivity.myActivity)) {
            return UnityPlayerActivity.myActivity;
        } else if (type == int.class || type == Integer.class) {
            return Integer.parseInt(word);
        } else if (type == long.class || type == Long.class) {
            return Long.parseLong(word);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(word);
        }
        return word;
    }
}
