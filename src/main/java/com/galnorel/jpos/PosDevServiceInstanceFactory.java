package com.galnorel.jpos;

import java.lang.reflect.Constructor;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public class PosDevServiceInstanceFactory implements JposServiceInstanceFactory{
	public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException{
		PosDevService serviceInstance;

		// A missing 'serviceClass' property fails with JPOS_E_NOSERVICE before any class loading.
		if(entry.hasPropertyWithName("serviceClass") == false)
			throw new JposException(JposConst.JPOS_E_NOSERVICE,"The JposEntry does not contain the 'serviceClass' property");
		else{
			try{
				//create an instance of the service specified by the "serviceClass" property
				String className = (String)entry.getPropertyValue("serviceClass");

				// The named class must be loadable, have a public no-argument constructor and be a
				// PosDevService; any failure, including a non-String property value, becomes
				// JPOS_E_NOSERVICE below with the cause attached.
				Class createclass = Class.forName(className);
				Constructor constructor = createclass.getConstructor();
				serviceInstance = (PosDevService)constructor.newInstance();
					
				//Pass the service instance the JposEntry containing the properties, so that the
				//service instance will be able to read the properties from the entry object.
				serviceInstance.setJposEntry(entry);
				return serviceInstance;
			}
			catch(Exception e){
				System.out.println(e);
				throw new JposException(JposConst.JPOS_E_NOSERVICE,"Could not create the service instance!",e);
			}
		}
	}
}
