package resource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.logging.log4j.util.Strings;

import rv3D.NotNull;

import util.logging.Rvlog;

public abstract class ResourceString extends Resource<String> {

  protected ResourceString(ResourceManager manager) {
    super(String.class, manager);
  }

  static ResourceString create(ResourceManager manager, @NotNull StringDescriptor desc) {
    Objects.requireNonNull(desc, "Null string descriptor.");
    // Concrete descriptors get a garbage-linked owner, so the resource stays alive as long as the
    // descriptor is reachable.
    if (desc.isConcrete()) {
      // ConcreteHashedDescriptors know who has them, they use garbage collection instead of our reference counting system
      StringResourceConcrete res = new StringResourceConcrete(desc, manager);
      // Make the descriptor an owner so you survive as long as you are designated as such
      res.addOwner((IOwner<String>) IOwner.garbageLinked(desc));
      return res;
    } else {
      return new StringResourceExternal(desc, manager);
    }
  }

  /**
   * Decodes with the platform default charset and joins lines with the platform separator, so a
   * trailing newline is dropped.
   */
  @SneakyThrows
  String streamToString(IStreamSupplier supplier) {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(supplier.get()))) {
      return reader.lines().collect(Collectors.joining(Strings.LINE_SEPARATOR));
    } catch (IOException e) {
      Rvlog.logger.error(Rvlog.toString(e));
      // Returns null when reading fails; other checked exceptions are rethrown undeclared through
      // SneakyThrows.
      return null;
    }
  }

  public abstract int getLength();
}
