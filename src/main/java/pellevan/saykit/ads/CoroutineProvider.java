/*
 * Declares access to logging, the task scope and coroutine contexts.
 */
package pellevan.saykit.ads;

public interface CoroutineProvider {

  LogProvider getLogProvider();

  TaskScope getTaskScope();

  CoroutineContexts getCoroutineContexts();

}
