// Stand-in for the IDE host: writes a state bean's readable and writable properties as
// <option name=".." value=".."/> under one element (JDOM 1), and reads them back into a new bean.
package com.intellij.util.xmlb;

import org.jdom.Element;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

public final class XmlSerializer {
  private XmlSerializer() {
  }

  public static Element serialize(Object bean, String elementName) {
    Element element = new Element(elementName);
    try {
      for (PropertyDescriptor property : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
        if (property.getReadMethod() == null || property.getWriteMethod() == null) continue;
        Object value = property.getReadMethod().invoke(bean);
        if (value != null) {
          element.addContent(new Element("option").setAttribute("name", property.getName()).setAttribute("value", value.toString()));
        }
      }
    }
    catch (IntrospectionException | ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    return element;
  }

  public static <T> T deserialize(Element element, Class<T> beanClass) {
    try {
      T bean = beanClass.getDeclaredConstructor().newInstance();
      for (PropertyDescriptor property : Introspector.getBeanInfo(beanClass).getPropertyDescriptors()) {
        // Only String properties are read back, so an int or boolean written by serialize keeps
        // its default; the host's serializer converts such values, and also handles public fields.
        if (property.getWriteMethod() == null || property.getPropertyType() != String.class) continue;
        for (Object child : element.getChildren("option")) {
          if (property.getName().equals(((Element)child).getAttributeValue("name"))) {
            property.getWriteMethod().invoke(bean, ((Element)child).getAttributeValue("value"));
          }
        }
      }
      return bean;
    }
    catch (IntrospectionException | ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
