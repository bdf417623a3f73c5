// Stand-in for an ORM annotation that the served ORM version lacks: an index over entity methods.
package net.java.ao.schema;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Index {
    String name();
    String[] methodNames();
}
