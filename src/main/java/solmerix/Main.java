/*
 * A console program that drives the `Servicio` gateway client through sample calls, and `main`
 * runs only `BusquedaDocumentos`. That method searches documents page by page and prints three
 * fields from each result. `GeneraAEC` first asks the service for factorings, then builds a
 * cession request from the first one and sends it. `enviarMiveTro` builds a complete
 * `BOLETADefType` tree, from header to custom print fields, and submits it. `getVersion` prints
 * manifest data and exits the JVM when given a version flag. Each method builds its own `Servicio`
 * from a URL and auth string, and the methods share no fields.
 */
package solmerix;

import TelraNia.SiiDte.BOLETADefType;
import TelraNia.SiiDte.CampoFecha;
import TelraNia.SiiDte.CampoNumero;
import TelraNia.SiiDte.CampoString;
import TelraNia.SiiDte.CdgItem;
import TelraNia.SiiDte.DTEType;
import TelraNia.SiiDte.Detalle;
import TelraNia.SiiDte.Detalle_IndExe;
import TelraNia.SiiDte.Detalle_ItemEspectaculo;
import TelraNia.SiiDte.DocPersonalizado;
import TelraNia.SiiDte.Documento;
import TelraNia.SiiDte.DscRcgGlobal;
import TelraNia.SiiDte.DscRcgGlobal_IndExeDR;
import TelraNia.SiiDte.DscRcgGlobal_TpoMov;
import TelraNia.SiiDte.DscRcgGlobal_TpoValor;
import TelraNia.SiiDte.Emisor;
import TelraNia.SiiDte.Encabezado;
import TelraNia.SiiDte.GeoRefEmision;
import TelraNia.SiiDte.IdDoc;
import TelraNia.SiiDte.IdDoc_IndMntNeto;
import TelraNia.SiiDte.IdDoc_IndServicio;
import TelraNia.SiiDte.Impresion;
import TelraNia.SiiDte.ImpresionDetalle;
import TelraNia.SiiDte.InfoTicket;
import TelraNia.SiiDte.Personalizados;
import TelraNia.SiiDte.Receptor;
import TelraNia.SiiDte.Referencia;
import TelraNia.SiiDte.SubTotInfo;
import TelraNia.SiiDte.Totales;

import com.liquid_technologies.ltxmllib12.DateTime;
import com.liquid_technologies.ltxmllib12.DateTimeType;

import java.math.BigDecimal;
import java.math.BigInteger;

public class Main
{
	/**
	 * Output happens only when exactly one argument is given and it equals -v or -version,
	 * ignoring case; any other argument list returns silently. The three values come from the
	 * package's manifest attributes, and each prints as "null" when no manifest supplies it.
	 */
	public static void getVersion (java.lang.String arr[] )
	{
		try
		{
			// A null array throws NullPointerException on arr.length, which the catch below turns
			// into a printed stack trace instead of a crash.
			if ( ( arr.length == 1 ) && ( arr[0].equalsIgnoreCase("-v") || arr[0].equalsIgnoreCase("-version") ) )
			{
				System.out.println ( "Product: " + Main.class.getPackage ().getImplementationTitle () );
				System.out.println ( "Version: " + Main.class.getPackage ().getImplementationVersion () );
				System.out.println ( "Vendor: " + Main.class.getPackage ().getImplementationVendor () );
				// Exiting here means nothing the caller planned after getVersion runs once a
				// version flag is seen.
				System.exit ( 0 );
			}
		}
		catch ( java.lang.Exception ex )
		{
			ex.printStackTrace ();
		}
	}
        /**
         * Command-line arguments are ignored; only the document search runs.
         */
        public static void main(String[] args) {
            BusquedaDocumentos();
        }


        private static void GeneraAEC()
        {
               String apiURL ="http://localhost/GDEGateway.API/Core.svc/Core";
               String apiAuth="YOUR_API_AUTH";
                Servicio servicio = new Servicio(apiURL, apiAuth);
                // The factoring list is fetched before the request is built, because its first
                // entry supplies FactoringRut below.
                ResultadoObtenerFactorings  r=servicio.ObtenerFactorings();
                GeneraAECRequest request=new GeneraAECRequest();
                request.Ambiente="T";
                request.Rut="78645450-6";
                request.Tipo=33;
                request.Folio=495;
                request.UltimoVencimiento="2023-04-30";
                // When the service returns no factorings, this uses an empty RUT and the request
                // is still sent.
                request.FactoringRut=r.getFactorings().size()>0?r.getFactorings().get(0).getRUT():"";
                
                request.AecPrevioEnBase64="";
                request.FactoringEnterpriseID=45;
                request.DireccionCedente="Santiago Centro";
                request.EmailCedente="cedente@correo.example";
                request.EmailCesionario="cesionario@correo.example";
                ResultadoServicio response=servicio.GenerarAec(request);
                // An Estado of 0 is treated as success; any other value prints the service's
                // Descripcion instead.
                if(response.getEstado()==0){
                    System.out.println("Documento cedido satisfactoriamente.");
                }else{
                    System.out.println("Error: "+response.getDescripcion());
                }
        }
    /**
     * Builds the boleta object tree from the top down: Documento and its Encabezado (IdDoc,
     * Emisor, Receptor, Totales), then Detalle, SubTotInfo, DscRcgGlobal, Referencia and
     * GeoRefEmision, then Personalizados beside the Documento. The tree is then sent together with
     * the environment, resolution date, resolution number and PDF417 type. Any exception thrown
     * while building or sending is caught at the end and only its message is printed.
     */
    private static void enviarMiveTro(){
    
        try{
          
            BOLETADefType boletaDefType= new BOLETADefType();
            Documento documento = new Documento();
            boletaDefType.setDocumento(documento);
            // The getEncabezado() calls that follow rely on this assignment to reach the same
            // Encabezado when attaching IdDoc, Emisor, Receptor and Totales.
            documento.setEncabezado(new Encabezado());
            IdDoc idDoc = new IdDoc();
            documento.getEncabezado().setIdDoc(idDoc);
            idDoc.setTipoDTE(DTEType.n39);
            idDoc.setFolio(BigInteger.valueOf(20));
            // Each DateTime is built with DateTimeType.date and a plain yyyy-MM-dd string, so the
            // text format must match the type passed alongside it.
            idDoc.setFchEmis(new DateTime(DateTimeType.date, "2010-01-01"));
            idDoc.setIndServicio(IdDoc_IndServicio.n1);
            idDoc.setIndMntNeto(IdDoc_IndMntNeto.n2);
            idDoc.setPeriodoDesde(new DateTime(DateTimeType.date, "2010-01-01"));
            idDoc.setPeriodoHasta(new DateTime(DateTimeType.date, "2010-01-01"));
            idDoc.setFchVenc(new DateTime(DateTimeType.date, "2010-01-01"));
            Emisor emisor = new Emisor();
            documento.getEncabezado().setEmisor(emisor);
            emisor.setRUTEmisor("79882360-4");
            emisor.setRznSocEmisor("Razon");
            emisor.setGiroEmisor("Giro");
            emisor.setCdgSIISucur(BigInteger.valueOf(1234));
            emisor.setDirOrigen("Direccion");
            emisor.setCmnaOrigen("Comuna");
            emisor.setCiudadOrigen("Ciudad");
            Receptor receptor = new Receptor();
            documento.getEncabezado().setReceptor(receptor);
            receptor.setRUTRecep("11111111-1");
            receptor.setCdgIntRecep("1234");
            receptor.setRznSocRecep("Razon social");
            receptor.setDirRecep("Direccion");
            receptor.setCmnaRecep("Comuna");
            receptor.setCiudadRecep("Ciudad");
            receptor.setDirPostal("Direccion postal");
            receptor.setCmnaPostal("Comuna postal");
            receptor.setCiudadPostal("Ciudad postal");
            receptor.setCorreoRecep("receptor@correo");
            receptor.setTelefonoRecep("1234");
            Totales totales = new Totales();
            documento.getEncabezado().setTotales(totales);
            totales.setMntTotal(BigInteger.valueOf(12345));
            totales.setMntTotal(BigInteger.valueOf(12345));
            totales.setMntExe(BigInteger.valueOf(12345));
            totales.setIVA(BigInteger.valueOf(12345));
            totales.setMontoNF(BigInteger.valueOf(12345));
            totales.setTotalPeriodo(BigInteger.valueOf(12345));
            totales.setSaldoAnterior(BigInteger.valueOf(12345));
            totales.setVlrPagar(BigInteger.valueOf(12345));
            
            Detalle detalle = new Detalle();
		// Each child object is created, attached to its parent list and only then filled in. The
		// same order is used below for CdgItem, SubTotInfo, DscRcgGlobal and Referencia.
		documento.getDetalle().add(detalle);
		
            // Line number 1 here matches PersonNroLinDet on the ImpresionDetalle added further
            // down.
            detalle.setNroLinDet(BigInteger.valueOf(1));
            detalle.setNmbItem("Nombre del detalle");
            detalle.setMontoItem(BigInteger.valueOf(5));
            detalle.setIndExe(Detalle_IndExe.n1);
            detalle.setItemEspectaculo(Detalle_ItemEspectaculo.n01);
            detalle.setRUTMandante("11111111-1");

            detalle.setDscItem("Descripcion del detalle");
            detalle.setQtyItem(BigDecimal.valueOf(10));
            detalle.setUnmdItem("CLP");
            detalle.setPrcItem(BigDecimal.valueOf(2));
            detalle.setDescuentoPct(BigDecimal.valueOf(2));
            detalle.setDescuentoMonto(BigInteger.valueOf(2));
            detalle.setRecargoPct(BigDecimal.valueOf(3));
            detalle.setRecargoMonto(BigInteger.valueOf(3));
			
            CdgItem cdgItem = new CdgItem();
			detalle.getCdgItem().add(cdgItem);
			
            cdgItem.setTpoCodigo("INT");
            cdgItem.setVlrCodigo("BUR-BURSTA");
            InfoTicket infoTicket = new InfoTicket();
            detalle.setInfoTicket(infoTicket);
            
            infoTicket.setFolioTicket(BigInteger.valueOf(10));
            
            // Unlike the IdDoc dates, FchGenera and FchEvento use DateTimeType.dateTime, so their
            // strings carry a time part as well.
            infoTicket.setFchGenera(new DateTime(DateTimeType.dateTime, "2012-01-01T00:00:00"));
            		
            infoTicket.setNmbEvento("Nombre evento");
            infoTicket.setTpoTicket("TPO01");
            infoTicket.setCdgEvento("COD01");
            infoTicket.setFchEvento(new DateTime(DateTimeType.dateTime, "2012-01-01T00:00:00"));
            infoTicket.setLugarEvento("Lugar");
            infoTicket.setUbicEvento("Ubicacion");
            infoTicket.setFilaUbicEvento("111");
            infoTicket.setAsntoUbicEvento("111");
            
				
            SubTotInfo subTotInfo = new SubTotInfo();
            documento.getSubTotInfo().add(subTotInfo);
			subTotInfo.setNroSTI(BigInteger.valueOf(10));
			subTotInfo.setOrdenSTI(BigInteger.valueOf(2));
            subTotInfo.setGlosaSTI("Glosa");
            subTotInfo.setSubTotNetoSTI(BigDecimal.valueOf(12345));
            subTotInfo.setSubTotIVASTI(BigDecimal.valueOf(12345));
            subTotInfo.setSubTotAdicSTI(BigDecimal.valueOf(12345));
            subTotInfo.setSubTotExeSTI(BigDecimal.valueOf(12345));
            subTotInfo.setValSubtotSTI(BigDecimal.valueOf(12345));

            subTotInfo.getLineasDeta().add(BigInteger.valueOf(60));
			
            DscRcgGlobal dscRcgGlobal = new DscRcgGlobal();
            documento.getDscRcgGlobal().add(dscRcgGlobal);
            dscRcgGlobal.setNroLinDR(BigInteger.valueOf(1));
            dscRcgGlobal.setTpoMov(DscRcgGlobal_TpoMov.R);
            dscRcgGlobal.setTpoValor(DscRcgGlobal_TpoValor.Percent);
            dscRcgGlobal.setValorDR(BigDecimal.valueOf(12345));
            dscRcgGlobal.setGlosaDR("Glosario");
            dscRcgGlobal.setIndExeDR(DscRcgGlobal_IndExeDR.n1);			
            
            Referencia referencia = new Referencia();
            documento.getReferencia().add(referencia);
            referencia.setNroLinRef(BigInteger.valueOf(1));
            referencia.setCodRef("CODREF01");
            referencia.setRazonRef("Razon");
            referencia.setCodVndor("001");
            referencia.setCodCaja("001");
            GeoRefEmision geoRefEmision = new GeoRefEmision();
            documento.setGeoRefEmision(geoRefEmision);
            geoRefEmision.setLatitudEmision("2");
            geoRefEmision.setLongitudEmision("2");
            geoRefEmision.setSistemaReferencia(BigInteger.valueOf(1));
            

            Personalizados personalizados = new Personalizados();
            boletaDefType.setPersonalizados(personalizados);
            // The DocPersonalizado must be in place before the three getDocPersonalizado() calls
            // below add fields to it.
            personalizados.setDocPersonalizado(new DocPersonalizado());
            CampoString campoString = new CampoString();
            campoString.setName("NombreDelCampoString");
            campoString.setPrimitiveValue("Valor del campo string");
            personalizados.getDocPersonalizado().getCampoString().add(campoString);
            CampoNumero campoNumero = new CampoNumero();
            campoNumero.setName("NombreDelCampoNumero");
            // The int constructor gives an exact BigDecimal of 12345 with scale 0.
            campoNumero.setPrimitiveValue(new BigDecimal(12345));
            personalizados.getDocPersonalizado().getCampoNumero().add(campoNumero);
            CampoFecha campoFecha = new CampoFecha();
            campoFecha.setName("NombreDelCampoFecha");
            campoFecha.setPrimitiveValue(new DateTime(DateTimeType.date, "2010-01-01"));
            personalizados.getDocPersonalizado().getCampoFecha().add(campoFecha);
            Impresion impresion = new Impresion();
            personalizados.getDocPersonalizado().setImpresion(impresion);
            impresion.setPersonalizado_01("Personalizado 01");
            impresion.setPersonalizado_02("Personalizado 02");
            impresion.setPersonalizado_03("Personalizado 03");
            impresion.setPersonalizado_04("Personalizado 04");
            impresion.setPersonalizado_05("Personalizado 05");
            impresion.setPersonalizado_06("Personalizado 06");
            impresion.setPersonalizado_07("Personalizado 07");
            impresion.setPersonalizado_08("Personalizado 08");
            impresion.setPersonalizado_09("Personalizado 09");
            impresion.setPersonalizado_10("Personalizado 10");
            impresion.setPersonalizado_11("Personalizado 11");
            impresion.setPersonalizado_12("Personalizado 12");
            impresion.setPersonalizado_13("Personalizado 13");
            impresion.setPersonalizado_14("Personalizado 14");
            impresion.setPersonalizado_15("Personalizado 15");
            impresion.setPersonalizado_16("Personalizado 16");
            impresion.setPersonalizado_17("Personalizado 17");
            impresion.setPersonalizado_18("Personalizado 18");
            impresion.setPersonalizado_19("Personalizado 19");
            impresion.setPersonalizado_20("Personalizado 20");
            impresion.setPersonalizado_21(BigInteger.valueOf(12345));
            impresion.setPersonalizado_22(BigInteger.valueOf(12345));
            impresion.setPersonalizado_23(BigInteger.valueOf(12345));
            // BigDecimal.valueOf(double) goes through Double.toString, so 12345.67 becomes exactly
            // 12345.67 with scale 2, unlike new BigDecimal(double), which would keep the binary
            // expansion.
            impresion.setPersonalizado_24(BigDecimal.valueOf(12345.67));
            impresion.setPersonalizado_25(BigDecimal.valueOf(12345.67));
            impresion.setPersonalizado_26(BigDecimal.valueOf(12345.67));
            impresion.setPersonalizado_27(new DateTime(DateTimeType.date, "2012-01-01"));
            impresion.setPersonalizado_28(new DateTime(DateTimeType.date, "2012-01-01"));
            impresion.setPersonalizado_29(new DateTime(DateTimeType.date, "2012-01-01"));
            
            ImpresionDetalle impresionDetalle = new ImpresionDetalle();
            // This reaches the same DocPersonalizado as the personalizados local, only through the
            // boleta's getters.
            boletaDefType.getPersonalizados().getDocPersonalizado().getImpresionDetalle().add(impresionDetalle);
            impresionDetalle.setPersonNroLinDet(BigInteger.valueOf(1));
            impresionDetalle.setDetPersonAFN_01("Alfa numero 1");
            impresionDetalle.setDetPersonAFN_02("Alfa numero 2");
            impresionDetalle.setDetPersonAFN_03("Alfa numero 3");
            impresionDetalle.setDetPersonAFN_04("Alfa numero 4");
            impresionDetalle.setDetPersonAFN_05("Alfa numero 5");
            impresionDetalle.setDetPersonAFN_06("Alfa numero 6");
            impresionDetalle.setDetPersonNUE_01(BigInteger.valueOf(12345));
            impresionDetalle.setDetPersonNUE_02(BigInteger.valueOf(12345));
            impresionDetalle.setDetPersonNUE_03(BigInteger.valueOf(12345));
            impresionDetalle.setDetPersonNUE_04(BigInteger.valueOf(12345));
            impresionDetalle.setDetPersonNUE_05(BigInteger.valueOf(12345));
            impresionDetalle.setDetPersonNUE_06(BigInteger.valueOf(12345));
            impresionDetalle.setDetPersonNUD_01(BigDecimal.valueOf(12345.67));
            impresionDetalle.setDetPersonNUD_02(BigDecimal.valueOf(12345.67));
            impresionDetalle.setDetPersonNUD_03(BigDecimal.valueOf(12345.67));
            impresionDetalle.setDetPersonNUD_04(BigDecimal.valueOf(12345.67));
            impresionDetalle.setDetPersonNUD_05(BigDecimal.valueOf(12345.67));
            impresionDetalle.setDetPersonNUD_06(BigDecimal.valueOf(12345.67));
            impresionDetalle.setDetPersonFEC_01(new DateTime(DateTimeType.date, "2012-01-01"));
            impresionDetalle.setDetPersonFEC_02(new DateTime(DateTimeType.date, "2012-01-01"));

                    
            // These four values travel with the boleta as separate arguments to EnviarDocumento
            // rather than inside the object tree.
            String ambiente = "T";
            String FchResol="2010-01-01";
            int NroResol=10;
            int tipoPdf417=1;
            
                
            String apiURL ="http://192.168.122.19/api/Core.svc/core";
           
            String apiAuth="YOUR_API_AUTH";
           
            
            
            Servicio servicio = new Servicio(apiURL,apiAuth);
            // The result wraps a ResultadoServicio whose Estado decides whether TED and PDF417 are
            // read or the error description is printed.
            ResultadoEnvioDocumento resultado = servicio.EnviarDocumento(boletaDefType,ambiente, FchResol, NroResol,tipoPdf417);
            if(resultado.getResultadoServicio().getEstado()==0)
            {
                String ted=resultado.getTED();
                String pdf417=resultado.getPDF417();
            }
            else
            {
                String error=resultado.getResultadoServicio().getDescripcion();
                System.out.println(error);
            }
            

        }catch(Exception e){
        
                // A message-less exception prints "null" here, and no stack trace is shown.
                System.out.println(e.getMessage());
        
        }
    
    }




    
    /**
     * Fetches page 1, then prints each page and requests the next one while pages remain and the
     * last call succeeded. The variable total counts non-null documents across all pages. The
     * query, environment, group and page size stay fixed for every call.
     */
    public static void BusquedaDocumentos(){
    
       
                
        String apiURL ="http://localhost:5286/api/Document";       
        String apiAuth="YOUR_API_AUTH";
         Servicio servicio = new Servicio(apiURL,apiAuth);
        String ambiente="P";
        GrupoBusqueda gb=GrupoBusqueda.Recibidos;
        
        String consulta="(TipoDTE:33  AND  TimeStamp:[2021-03-2 TO 2021-03-14] )";
        int pagina=1;
        int itemsPorPagina=100;
        
        System.out.println("Iniciando llamada al servicio");
        ResultadoDocumentos resultado = servicio.BuscarDocumentos(ambiente,gb,consulta,pagina,itemsPorPagina);
        // This prints before Estado is checked, so on failure it shows whatever total the failed
        // result carries.
        System.out.println("Servicio ya entrega resultado. Documentos totales: " + resultado.getTotalDocumentos());
        boolean bMas=false;
        
            
            if(resultado.getResultadoServicio().getEstado()==0)
            {
               System.out.println("Cantidad de docs:" + resultado.getTotalDocumentos() + " Paginas: " + resultado.getTotalPages() );
                int intpagina=1;
                int total=0;
               if (resultado.getTotalDocumentos() > 0)
                  {
                     String conciliado="";
                     String fchRespComercial ="";
                     String claimAction="";

                     // The page count is taken from the first response only; later responses never
                     // update it.
                     int Total_paginas = resultado.getTotalPages();
                    // A do-while fits here because page 1 is already in hand. With 3 pages: page 1
                    // prints and page 2 is fetched; page 2 prints and page 3 is fetched; page 3
                    // prints, intpagina becomes 4, nothing is fetched and the loop ends after 3
                    // calls in total.
                    do{
                      System.out.println("Página: " + intpagina);   
                      System.out.println("-------------------------------------------------------");
                      for(int z=0; z< resultado.getDocumentos().length; z++){     
                          final ResumenDTE doc = resultado.getDocumentos()[z];
                          // Resetting the three fields each time keeps a null entry from showing
                          // the previous document's values.
                          conciliado = "";
                          fchRespComercial = "";
                          claimAction = "";

                          // Null entries do not raise total, yet a line still prints. For
                          // documents [a, null] the output is "1. …" followed by "1. __", the
                          // second line reusing the counter with empty fields.
                          if(doc!= null){
                              total++;
                              claimAction = doc.ClaimAction;
                              conciliado= doc.Conciliado;
                              fchRespComercial= doc.FchRespComercial;
                          }
                            // Each line is the running count followed by ClaimAction, Conciliado
                            // and FchRespComercial, joined by underscores.
                            System.out.println(total + ". " + claimAction + "_"+ conciliado + "_"+ fchRespComercial );                           
                          }
                      // The counter moves on before the bound check, so when it passes
                      // Total_paginas no further request is made.
                      ++intpagina;
                      if(intpagina<=Total_paginas)
                         resultado = servicio.BuscarDocumentos(ambiente,gb,consulta,intpagina,itemsPorPagina);
                      // Short-circuit evaluation skips the Estado check once the pages are used
                      // up. If a later page fails instead, the loop stops without printing that
                      // page or its error details.
                      bMas = (intpagina<=Total_paginas) && (resultado.getResultadoServicio().getEstado()==0);
                    } while(bMas);

                  }
               else
               {
                  System.out.println("No se encontraron documentos."); 

               }

            }
            else
            {
               
               // The trailing "Descripción: " label ends its line, and the description itself
               // prints on the next line.
               System.out.println("ERROR!!!! Código:" + resultado.getResultadoServicio().getEstado() + "\nDescripción: " );
               String error=resultado.getResultadoServicio().getDescripcion();
               System.out.println(error);
               
               System.out.println("Excepción:" + resultado.getResultadoServicio().getExcepcionOriginal().toString());
            }
    
    
    }
    
    
}
